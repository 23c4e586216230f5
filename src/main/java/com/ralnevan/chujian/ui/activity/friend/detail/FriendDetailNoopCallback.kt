/*
 * Supplies a (Boolean) -> Unit callback that ignores the result it receives.
 */
package com.ralnevan.chujian.ui.activity.friend.detail

val FriendDetailNoopCallback: (Boolean) -> Unit = { _ -> }
