package com.ralnevan.chujian.http

/**
 * Verification state: isAuth 2 opens the selfie page, otherwise a non-empty url opens a web page.
 */
data class AuthData(var isAuth: Int = 0, var url: String? = null)
