// A stand-in for com.lzf.easyfloat.enums.SidePattern, written from the app's callers.
package com.lzf.easyfloat.enums

enum class SidePattern { DEFAULT, RESULT_HORIZONTAL }
