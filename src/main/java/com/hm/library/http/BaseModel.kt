/*
 * Base response model in which the server fills code and msg. The hm getters derive from those two
 * fields, not from the private fields that the setters write.
 */
package com.hm.library.http

import java.io.Serializable

open class BaseModel : HMModel(), Serializable  {

    var code: Int = -1
    var msg: String? = ""

    private var hmValid:Boolean = false
    private var hmMessage: String? = ""
    private var hmCode:Int = -1

    override fun setHm_valid(hm_valid: Boolean) {
        hmValid = hm_valid
    }

    /**
     * Valid only when code is 0, so the default of -1 reads as invalid.
     */
    override fun getHm_valid(): Boolean {
        return code == 0
    }

    override fun setHm_message(hm_message: String?) {
        hmMessage = hm_message
    }

    override fun getHm_message(): String? {
        return msg
    }

    override fun setHm_code(hm_code: Int) {
        hmCode = hm_code
    }

    override fun getHm_code(): Int {
        return code
    }
}
