// A stand-in for com.lzf.easyfloat.enums.ShowPattern, written from the app's callers.
package com.lzf.easyfloat.enums

enum class ShowPattern { ONLY_FOREGROUND, ONLY_BACKGROUND, ALL_TIME }
