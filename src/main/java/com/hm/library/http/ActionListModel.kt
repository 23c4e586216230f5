/*
 * Response model whose data is a nullable list of ActionItem, null by default.
 */
package com.hm.library.http

open class ActionListModel : BaseModel() {
    var data: List<ActionItem>? = null
}
