/*
 * Specialises the generic DataModel to carry a single PGYVersionData payload.
 */
package com.ralnevan.chujian.http

class PGYVersionModel : DataModel<PGYVersionData>()
