/*
 * Holds an optional list of GiftData, which is null when none is supplied.
 */
package com.ralnevan.chujian.http

class GiftListData(var gift: ArrayList<GiftData>? = null)
