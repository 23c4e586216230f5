/*
 * Wraps one nullable PaymentInfo; the default also gives a no-argument constructor.
 */
package com.ralnevan.chujian.http

class PaymentData(var payment: PaymentInfo? = null)
