/*
 * Specialises the generic DataModel to carry a single OssToken payload.
 */
package com.ralnevan.chujian.http

class OssTokenModel : DataModel<OssToken>()
