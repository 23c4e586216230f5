/*
 * Response model carrying one nullable Device as its data.
 */
package com.hm.library.http

open class DeviceModel : BaseModel()  {
    var data: Device? = null
}
