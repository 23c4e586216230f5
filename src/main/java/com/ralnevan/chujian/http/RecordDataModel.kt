/*
 * Specialises the generic DataModel to carry a single RecordData payload.
 */
package com.ralnevan.chujian.http

class RecordDataModel : DataModel<RecordData>()
