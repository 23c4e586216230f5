/*
 * Holds a mutable pair of strings, type and target, for subclasses to extend.
 */
package com.hm.library.http

open class Action(var type: String, var target: String) {
}
