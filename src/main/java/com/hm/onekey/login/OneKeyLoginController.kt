/*
 * Wraps a carrier one-key login SDK in a singleton whose mutable fields hold the app credentials,
 * the latest token and the init and prefetch status codes. init must run first: it stores appId
 * and appKey, which later signing and decryption use. getPhoneInfo prefetches the number, and
 * openLoginAuth opens the authorization page. Every SDK callback goes through checkResult, which
 * reports success as code 0 and captures the token. That token feeds params_mobile_query and
 * params_mobile_validate, and the two parse functions read the matching server responses.
 */
package com.hm.onekey.login

import android.content.Context
import android.text.TextUtils

import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener
import com.chuanglan.shanyan_sdk.listener.InitListener
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener
import com.hm.onekey.login.utils.AESUtils
import com.hm.onekey.login.utils.MD5
import com.hm.onekey.login.utils.SignUtils
import com.orhanobut.logger.Logger

import org.json.JSONObject

/**
 * @description : 创蓝253一键登录
 */

object OneKeyLoginController {
    var appId = ""
    var appKey = ""

    var token: String? = null

    var init_code = -1
    var init_phone = -1
    var init_result: String? = ""

    /**
     * Both init and prefetch treat SDK code 1022 as success; every other value, including the
     * initial -1, counts as not done.
     */
    fun isInitSuccess() = init_code == 1022

    fun isGetPhoneSuccess() = init_phone == 1022

    /**
     * @param check 表示成功的code
     * @param code 实际返回的code
     * @param result :
     * token，根据token请求手机号码下发接口
     * @param listener
     */
    private fun checkResult(check: Int, code: Int, result: String?, listener: OKLoginListener? = null) {
        // Example: with check 1022, code 1022 and a JSON result holding "token", the token is
        // stored and the listener gets 0 plus the raw result. If that JSON parse fails, the
        // listener still gets 0, but token keeps its previous value.
        if (check == code) {
            // This is a substring test, so a result that mentions "token" without having that key
            // still reaches getString, which throws; the catch then reports success anyway.
            if (!TextUtils.isEmpty(result) && result.toString().contains("token")) {
                try {
                    token = JSONObject(result).getString("token")
                    listener?.onResult(0, result)
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener?.onResult(0, result)
                }
            } else {
                listener?.onResult(0)
            }
        } else {
            // {"accessCode":"132065764","innerCode":22209,"innerDesc":"移动取号失败","telecomCarrier":"移动"}
            try {
                // On failure, the listener prefers innerCode and innerDesc from the SDK's JSON
                // message. If the message is empty, not JSON, or lacks those keys, it falls back
                // to the raw SDK code and message.
                if (!TextUtils.isEmpty(result)) {
                    val jsonObject = JSONObject(result)
                    val innerCode = jsonObject.getInt("innerCode")
                    val innerDesc = jsonObject.getString("innerDesc")

                    listener?.onResult(innerCode, innerDesc)
                } else {
                    listener?.onResult(code = code, msg = result)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.onResult(code = code, msg = result)
            }
        }
    }

    /**
     * @description : 初始化SDK
     */
    fun init(context: Context, appId: String, appKey: String, listener: OKLoginListener? = null) {
        OneKeyLoginController.appId = appId
        OneKeyLoginController.appKey = appKey

        OneKeyLoginManager.getInstance().init(context, appId, object : InitListener {
            override fun getInitStatus(code: Int, msg: String?) {
                init_code = code
                init_result = msg
                // Clearing the token on every init result means a token obtained before
                // re-initialising can no longer be sent to the query endpoints.
                token = null

                checkResult(1022, code, msg, listener)
            }
        })
    }

    /**
     * @description : 预取号，已成功时不再重复请求
     */
    fun getPhoneInfo(listener: OKLoginListener? = null) {
        // The token is cleared even on the cached early return. Until openLoginAuth delivers a new
        // token, both params builders return empty maps.
        token = null

        if (isGetPhoneSuccess()){
            Logger.d("isGetPhoneSuccess = true")
            listener?.onResult(0)
            return
        }

        OneKeyLoginManager.getInstance().getPhoneInfo(object : GetPhoneInfoListener {
            override fun getPhoneInfoStatus(code: Int, msg: String?) {
                // Recording the code before reporting means only a 1022 response makes later calls
                // skip the SDK request.
                init_phone = code

                Logger.d("getPhoneInfo Code:$code $msg")
                checkResult(1022, code, msg, listener)
            }
        })
    }

    /**
     * @description : 拉起一键登录授权页
     */
    fun openLoginAuth(autoFinish: Boolean = true, listener: OKLoginListener? = null) {
        token = null

        OneKeyLoginManager.getInstance().openLoginAuth(autoFinish, object : OpenLoginAuthListener {
            override fun getOpenLoginAuthStatus(code: Int, msg: String?) {
                // Both callbacks use 1000 as success and share one listener. The listener can
                // therefore fire twice: once when the page opens and again with the login result
                // that carries the token.
                checkResult(1000, code, msg, listener)
            }
        }, object : OneKeyLoginListener {
            override fun getOneKeyLoginStatus(code: Int, msg: String?) {
                checkResult(1000, code, msg, listener)
            }
        })
    }

    /**
     * @description : 注销销毁
     */
    fun destory() {
        OneKeyLoginManager.getInstance().finishAuthActivity()
        OneKeyLoginManager.getInstance().removeAllListener()
    }

    /**
     * @description : 根据token获取手机号码
     */
    val url_mobile_query = "https://api.253.com/open/flashsdk/mobile-query"

    fun params_mobile_query(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        // Without a token the map is empty, not signed, so callers must check for that before
        // sending it.
        if (TextUtils.isEmpty(token)) return map

        map["token"] = token.toString()
        map["appId"] = appId

        // The signature is computed before "sign" is put into the map, so it covers only token and
        // appId.
        map["sign"] = SignUtils.getSign(map, appKey)
        return map
    }

    /**
     * @param mobileName = {"code":"000000","msg":"成功","data":{"mobile":"17sS/jZ+kj9Ds"},"requestId":"38cdf7af93ea431ba798e48eba4e1967"}
     * @return 解密后的手机号码，失败时为null
     */
    fun parse_mobile_query(mobileName: String? = null): String? {
        if (TextUtils.isEmpty(mobileName)) return null

        return try {
            // The AES key is the first 16 characters of the appKey digest, and the IV is the rest
            // of it. If appKey differs from the one used for encryption, decryption fails and the
            // method returns null.
            val MD5 = MD5.getMD5Code(appKey)
            val key = MD5.substring(0, 16)
            val iv = MD5.substring(16)
            val encrypted = JSONObject(mobileName).getJSONObject("data").getString("mobile")
            val mobile = AESUtils.decrypt(encrypted, key, iv)
            println("mobile:$mobile")
            mobile
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * @description : 手机号码验证
     */
    val url_mobile_validate = "https://api.253.com/open/flashsdk/mobile-validate"

    fun params_mobile_validate(mobile: String): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        if (TextUtils.isEmpty(token)) return map

        map["token"] = token.toString()
        map["appId"] = appId
        map["mobile"] = mobile

        // The signature here also covers mobile, because mobile is added before signing.
        map["sign"] = SignUtils.getSign(map, appKey)
        return map
    }

    /**
     * @param result = {"code":"200000","msg":"成功","data":{"isVerify":"1","carrierName":"中国移动"},"requestId":"e035e94252b4493b99dafcda83d3cbeb"}
     * @return isVerify = 1为有效号码
     */
    fun parse_mobile_validate(result: String? = null): Boolean {
        if (TextUtils.isEmpty(result)) return false

        try {
            val jsonObject = JSONObject(result)
            val code = jsonObject.getString("code")

            // Only code "200000" with isVerify "1" yields true. Any other code, a missing field,
            // or unparsable JSON returns false.
            if ("200000" == code) {
                return "1" == jsonObject.getJSONObject("data").getString("isVerify")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }
}
