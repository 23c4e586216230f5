// A stand-in for com.bumptech.glide.request.transition.Transition, written from the app's callers
// (a type only; no animation is played).
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
