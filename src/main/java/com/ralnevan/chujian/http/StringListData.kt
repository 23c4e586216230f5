/*
 * Holds a nullable list of strings returned as response data.
 */
package com.ralnevan.chujian.http

class StringListData(
    var content  :ArrayList<String>?=null
)
