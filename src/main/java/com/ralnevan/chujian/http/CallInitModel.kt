/*
 * Binds DataModel to CallInitData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class CallInitModel : DataModel<CallInitData>() {}
