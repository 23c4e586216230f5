/*
 * Orders map entries by their String keys. Other element types, or null or non-String keys, fail
 * the cast.
 */
package com.ralnevan.chujian.app

class CreateHeaderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as MutableMap.MutableEntry<*, *>).key as String,(b as MutableMap.MutableEntry<*, *>).key as String)
    }

}
