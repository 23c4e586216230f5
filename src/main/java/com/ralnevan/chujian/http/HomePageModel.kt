/*
 * Binds DataModel to HomePageData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class HomePageModel: DataModel<HomePageData>() {


}
