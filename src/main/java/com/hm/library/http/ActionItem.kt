package com.hm.library.http

import java.io.Serializable

/**
 * One action entry of ActionItemModel / ActionListModel; no field is read.
 */
class ActionItem : Serializable
