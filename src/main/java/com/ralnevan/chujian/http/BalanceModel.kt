/*
 * Extends BaseModel with a nullable balance that defaults to zero.
 */
package com.ralnevan.chujian.http

class BalanceModel(var balance: Int? = 0) : BaseModel()
