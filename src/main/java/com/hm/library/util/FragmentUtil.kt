/*
 * Runs fragment add and replace transactions with optional shared animations and back-stack
 * entries. Both methods follow the same steps: begin the transaction, apply the animations if
 * asked, add or replace, push to the back stack if asked, then commit. Any exception is swallowed
 * and printed only in debug mode.
 */
package com.hm.library.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.hm.library.R
import com.hm.library.app.HMApp

object FragmentUtil {
    /**
     * Shared, mutable animation resources; reassigning one affects every later animated
     * transaction.
     */
    var anim_enter = R.anim.push_left_in
    var anim_exit = R.anim.push_right_out
    var anim_popEnter = R.anim.push_left_in
    var anim_popExit = R.anim.push_right_out

    fun add(
        fragmentManager: FragmentManager,
        container: Int,
        fragment: Fragment,
        showAnim: Boolean,
        canBack: Boolean
    ) {
        try {
            val transaction = fragmentManager.beginTransaction()
            if (showAnim) {
                transaction.setCustomAnimations(
                    anim_enter,
                    anim_exit,
                    anim_popEnter, anim_popExit
                )
            }
            transaction.add(container, fragment)
            if (canBack) {
                // A null name is used, so entries can be popped only by position, not by name.
                transaction.addToBackStack(null)
            }
            // commit() is asynchronous and throws IllegalStateException after the host state is
            // saved; the catch then silently drops the transaction.
            transaction.commit()
        } catch (e: java.lang.Exception) {
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Same flow as add, but replace removes the fragments already in the container first.
     */
    fun replace(
        fragmentManager: FragmentManager,
        container: Int,
        fragment: Fragment,
        showAnim: Boolean,
        canBack: Boolean
    ) {
        try {
            val transaction = fragmentManager.beginTransaction()
            if (showAnim) {
                transaction.setCustomAnimations(
                    anim_enter,
                    anim_exit,
                    anim_popEnter, anim_popExit
                )
            }
            transaction.replace(container, fragment)
            if (canBack) {
                transaction.addToBackStack(null)
            }
            transaction.commit()
        } catch (e: java.lang.Exception) {
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
        }

    }
}
