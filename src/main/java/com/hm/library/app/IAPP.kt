package com.hm.library.app

interface IAPP {

    //<editor-fold defaultstate="collapsed" desc="方法">

    /**
     * 绑定(注册)
     */
    fun bind()

    /**
     * 解绑(注登陆)
     */
    fun unBind()

    /**
     * 登出
     */
    fun logout(isSelf: Boolean = true, needRestart: Boolean = false)

    fun createHeader(): HashMap<String, String>

    fun createParams(): HashMap<String, Any>

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="系统方法">

    /**
     * 重启App
     */
    fun restart()

    /**
     * 退出App
     */
    fun exit()

    /**
     * 注销
     */
    fun destory()

    //</editor-fold>

}
