/*
 * Specialises the generic DataModel to carry a single IntegralData payload.
 */
package com.ralnevan.chujian.http

class IntegralModel : DataModel<IntegralData>()
