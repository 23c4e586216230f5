/*
 * Binds DataModel to GiftWallData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class GiftWallMode: DataModel<GiftWallData>() {
    
}
