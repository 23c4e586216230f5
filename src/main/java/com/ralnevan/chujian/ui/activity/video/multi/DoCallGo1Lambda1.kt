/*
 * Runs showCalling on the multiCall of the held DoCallGo1, as a no-argument action.
 */
package com.ralnevan.chujian.ui.activity.video.multi

internal class DoCallGo1Lambda1(private val outer: DoCallGo1) :
    Function0<Unit> {
    override operator fun invoke() {
        outer.multiCall.showCalling()
    }

}
