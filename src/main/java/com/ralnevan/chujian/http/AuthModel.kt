/*
 * Binds DataModel to AuthData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class AuthModel : DataModel<AuthData>() {}
