/*
 * Response wrapper whose valid holds only when data is present and the data's own valid is true.
 */
package com.ralnevan.chujian.http

/*
* 返回UidData对象
* */
class UidModel : DataModel<UidChalln>() {
    val valid: Boolean
        get() = null != data && data!!.valid
}
