/*
 * Open generic subclass of BaseListActivity that adds nothing.
 */
package com.hm.library.base

open class SimpleListActivity<T> : BaseListActivity<T>()
