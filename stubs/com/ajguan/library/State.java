// A stand-in for com.ajguan.library.State, written from the app's callers (a type only).
package com.ajguan.library;

public enum State {
    RESET, PULL, REFRESHING, COMPLETE
}
