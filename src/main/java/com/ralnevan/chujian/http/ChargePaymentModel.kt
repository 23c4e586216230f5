/*
 * Binds DataModel to ChargePaymentData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class ChargePaymentModel : DataModel<ChargePaymentData>() {}
