/*
 * Specialises the generic DataModel to carry a single RedEnvelopeData payload.
 */
package com.ralnevan.chujian.http

class RedEnvelopeModel : DataModel<RedEnvelopeData>()
