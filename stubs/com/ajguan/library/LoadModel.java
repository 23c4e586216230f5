// A stand-in for com.ajguan.library.LoadModel, written from the app's callers.
package com.ajguan.library;

public enum LoadModel {
    COMMON_MODEL, ADVANCE_MODEL, NONE
}
