/*
 * Specialises the generic DataModel to carry a single LengthData payload.
 */
package com.ralnevan.chujian.http

class LengthModel : DataModel<LengthData>()
