/*
 * Specialises the generic DataModel to carry a single PaymentString payload.
 */
package com.ralnevan.chujian.http

class PaymentStringModel : DataModel<PaymentString>()
