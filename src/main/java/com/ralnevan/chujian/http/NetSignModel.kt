/*
 * Specialises the generic DataModel to carry a single NetSignData payload.
 */
package com.ralnevan.chujian.http

class NetSignModel : DataModel<NetSignData>()
