// A stand-in for com.lzf.easyfloat.anim.AppFloatDefaultAnimator, written from the app's callers
// (no animation is played).
package com.lzf.easyfloat.anim

open class AppFloatDefaultAnimator
