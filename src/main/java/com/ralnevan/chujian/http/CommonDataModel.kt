/*
 * Binds DataModel to CommonData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class CommonDataModel : DataModel<CommonData>() {}
