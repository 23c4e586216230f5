package com.hm.library.http

/**
 * 请求形式
 * 符合Rest规范
 * 一般使用：
 *
 * GET \ POST \ PUT \ DELETE
 *
 */
enum class Method {
    /**
     * POST_JSON is not an HTTP verb; it is kept separate from POST.
     */
    OPTIONS, GET, HEAD, POST,POST_JSON, PUT, PATCH, DELETE, TRACE, CONNECT
}
