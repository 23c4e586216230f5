/*
 * Specialises the generic DataModel to carry a single PaymentData payload.
 */
package com.ralnevan.chujian.http

class PaymentDataModel : DataModel<PaymentData>()
