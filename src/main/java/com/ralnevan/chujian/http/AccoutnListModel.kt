/*
 * Binds DataModel to AccountListData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class AccoutnListModel : DataModel<AccountListData>() {}
