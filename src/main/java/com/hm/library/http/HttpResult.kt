package com.hm.library.http

/**
 * 请求状态 ：默认状态码为"0"表示请求成功
 * 请求业务逻辑见[BaseModel.getHm_valid].
 */
object HttpResult {

    /**
     * 200 是http协议默认码，0是自定义接口返回码，可根据自己的接口自行更改
     */
    var OK = 0

}
