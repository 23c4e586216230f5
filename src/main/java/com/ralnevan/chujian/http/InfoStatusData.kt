/*
 * Holds one integer infoStatus defaulting to 0; also gets a no-argument constructor.
 */
package com.ralnevan.chujian.http

class InfoStatusData(var infoStatus: Int = 0)
