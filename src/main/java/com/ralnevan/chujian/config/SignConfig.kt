/*
 * Declares SignConfig as an empty singleton object with no members.
 */
package com.ralnevan.chujian.config

object SignConfig
