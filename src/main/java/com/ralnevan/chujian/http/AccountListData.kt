/*
 * Holds an optional list of AccountData, which is null when none is supplied.
 */
package com.ralnevan.chujian.http

class AccountListData(var account: ArrayList<AccountData>? = null)
