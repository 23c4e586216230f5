/*
 * Open AppCompatActivity subclass with no added members, for other activities to extend.
 */
package com.hm.library.base

import androidx.appcompat.app.AppCompatActivity

open class BaseAppCompatActivity : AppCompatActivity()
