package com.hm.library.http

/**
 * code: 标识请求状态 0为成功，其他为失败
 * message: 请求成功或者失败的提示语
 * data: 请求成功后的数据内容,根据业务自行定义
 */
abstract class HMModel {
    // Property forms of the getters below.
    @get:JvmName("hmValidProperty") val hm_valid: Boolean get() = getHm_valid()
    @get:JvmName("hmMessageProperty") val hm_message: String? get() = getHm_message()

    abstract fun setHm_valid(hm_valid: Boolean)
    /**
     * BaseModel answers these getters from code and msg rather than from the matching setters.
     */
    abstract fun getHm_valid(): Boolean

    abstract fun setHm_message(hm_message: String?)
    abstract fun getHm_message(): String?

    abstract fun setHm_code(hm_code: Int)
    abstract fun getHm_code(): Int

}
