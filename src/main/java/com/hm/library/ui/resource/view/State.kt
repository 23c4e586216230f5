/*
 * Three positions: left side open, right side open, or closed.
 */
package com.hm.library.ui.resource.view

enum class State {
    LEFTOPEN, RIGHTOPEN, CLOSE
}
