/*
 * Binds DataModel to CarveUpDetailData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class CarveUpDetailModel : DataModel<CarveUpDetailData>() {}
