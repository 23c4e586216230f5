/*
 * Runs showCalling on the held MultiCallActivity, as a no-argument action.
 */
package com.ralnevan.chujian.ui.activity.video.multi

internal class DoCallGoLambda1(private val multiCall: MultiCallActivity) :
    Function0<Unit> {
    override operator fun invoke() {
        multiCall.showCalling()
    }

}
