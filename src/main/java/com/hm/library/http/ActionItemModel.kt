/*
 * Response model that adds one nullable ActionItem payload to the BaseModel fields.
 */
package com.hm.library.http

open class ActionItemModel : BaseModel() {
    var data: ActionItem? = null
}
