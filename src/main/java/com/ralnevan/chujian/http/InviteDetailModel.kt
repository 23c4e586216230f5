/*
 * Specialises the generic DataModel to carry a single InviteDetailData payload.
 */
package com.ralnevan.chujian.http

class InviteDetailModel : DataModel<InviteDetailData>()
