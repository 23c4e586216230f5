/*
 * Names the two kinds of list load: LoadNew and LoadMore.
 */
package com.hm.library.base

enum class LoadAction {
    LoadNew, LoadMore
}
