/*
 * Callbacks for web page start, finish and home-page state.
 */
package com.hm.library.base

interface HMWebListener {
    fun onPageStarted(url: String?)
    fun onPageFinished(url: String?)
    fun onHomePage(isHome: Boolean)
}
