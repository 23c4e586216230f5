/*
 * Wraps a nullable payment string, unlike PaymentData's PaymentInfo object.
 */
package com.ralnevan.chujian.http

class PaymentString(var payment: String? = null)
