/*
 * Open generic subclass of BaseListFragment that adds nothing.
 */
package com.hm.library.base

open class SimpleListFragment<T> : BaseListFragment<T>() {
}
