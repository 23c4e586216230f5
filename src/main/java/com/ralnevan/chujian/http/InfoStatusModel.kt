/*
 * Specialises the generic DataModel to carry a single InfoStatusData payload.
 */
package com.ralnevan.chujian.http

class InfoStatusModel : DataModel<InfoStatusData>()
