/*
 * Builds every backend endpoint URL from three parts: a host chosen by Config.Mode, the private
 * version segment and a fixed path. Each endpoint is a read-only property with a custom getter, so
 * nothing is stored and the string is rebuilt on every read. Every URL therefore carries the host
 * that matches Config.Mode at the moment it is read. The object holds no mutable state, and
 * callers need no particular call order.
 */
package com.ralnevan.chujian.http

import com.hm.library.app.Config

/**
 * Declared as an object, so there is one instance and callers read the properties directly as
 * HttpUrl.name. Property names do not drive the paths. For example, call_ring builds
 * /call/ringing, and segments such as /Friends, /Messages and getNickNameLIst are sent with
 * exactly the casing written. When a path must change, edit the string, not the property name. New
 * endpoints should follow the same host plus version plus slash-led path pattern, like every
 * existing entry.
 */
object HttpUrl {
    /**
     * Inserted between the host and the path of every endpoint, so one edit here changes all URLs
     * together. As a private val it is fixed when the object initialises, so unlike host it cannot
     * vary at runtime. Code outside the object cannot read or override it.
     */
    private val version: String = ""

    /**
     * Has only a custom getter and no initializer, so Kotlin gives it no backing field and
     * evaluates the condition on each access. Config.Mode equal to 1 selects the first literal;
     * any other value, such as 0 or 2, selects the second, so there is no error branch for
     * unexpected modes. If Config.Mode changes at runtime, the next URL built uses the new host,
     * while a URL string a caller already read and kept keeps the old one.
     */
    val host: String
        get() = if (Config.Mode == 1) {
            "https://api.moduim.com"
        } else {
            "https://napi.duomiv.com"
        }

    //附近用户
    val user_indexNearby get() = host + version + "/user/indexNearby"
    /**
     * Builds host plus version plus /user/screen on each read. With Config.Mode equal to 1 the
     * result starts with the first host literal; otherwise it starts with the second. This path is
     * distinct from friends_screenUser, which targets /Friends/screenUser, so the two are not
     * interchangeable.
     */
    val user_screen get() = host + version + "/user/screen"

    // 获取钻石金币积分配置项接口
    val user_integralConfig get() = host + version + "/user/integralConfig"
    // 积分及金币明细 接口
    val user_integralDetail get() = host + version + "/user/integralDetail"

    //****************************** 用 户 基 础 模 块 ******************************//
    // 获取用户相册接口
    val user_getUserAlbum get() = host + version + "/user/getUserAlbum"
    // 删除用户相册图片
    val user_albumDelete get() = host + version + "/user/albumDelete"
    //checkToken
    val checkToken get() = host + version + "/checkToken"

    //feedback
    val user_feedback get() = host + version + "/user/feedback"

    //测试接口
    val demo : String get() = host + version + "/demo"

    //获取短信验证码
    val system_getSmsCode : String get() = host + version + "/system/getSmsCode"

    //获取OSSToken
    val system_getOssToken : String get() = host + version + "/system/getOssToken"

    //验证码登录 注册
    val login_smsRegister : String get() = host + version + "/login/smsRegister"

    //一键登录
    val login_smartRegister : String get() = host + version + "/login/smartRegister"

    //微信登录
    val login_wechatRegister : String get() = host + version + "/login/wechatRegister"

    //账号密码登录
    val login_userLogin : String get() = host + version + "/login/userLogin"

    //绑定手机号
    val login_bindPhone: String get() = host + version + "/login/bindPhone"

    //设置用户信息
    val user_setUserInfo : String get() = host + version + "/user/setUserInfo"

    //实名认证
    val system_realNameAuth: String get() = host + version + "/system/realNameAuth"

    //获取动态列表
    val moment_allList: String get() = host + version + "/moment/allList"
    //获取附近动态列表
    val moment_nearbyList: String get() = host + version + "/moment/nearbyList"

    /**
     * Builds host plus version plus /system/homePage. It declares an explicit String type like
     * most later entries, while a few earlier ones such as user_indexNearby rely on inference.
     * Both forms produce the same String getter, so the choice does not affect callers.
     */
    val system_homePage : String get() = host + version + "/system/homePage"

    //发布动态
    val moment_publish : String get() = host + version + "/moment/publish"

    //动态点赞
    val moment_praise: String get() = host + version + "/moment/praise"

    //打赏动态
    val moment_reward: String get() = host + version + "/moment/reward"

    //打赏详情
    val moment_rewardDetail: String get() = host + version + "/moment/rewardDetail"

    //删除动态
    val moment_delete: String get() = host + version + "/moment/delete"

    //搜索用户
    val friends_searchUser: String get() = host + version + "/Friends/searchUser"

    //关注好友
    val friends_concernUser: String get() = host + version + "/Friends/concernUser"

    //获取好友列表
    val friends_getFriends: String get() = host + version + "/Friends/getFriends"

    //筛选用户
    val friends_screenUser: String get() = host + version + "/Friends/screenUser"

    //好友页广告位
    val friends_getBanner: String get() = host + version + "/Friends/getBanner"

    //获取好友消息
    val messages_chatMessages: String get() = host + version + "/Messages/chatMessages"

    //聊天室历史消息
    val user_getHistoryMsg: String get() = host + version + "/user/getHistoryMsg"

    //获取搭讪消息
    val messages_getChatUpMessage: String get() = host + version + "/Messages/getChatUpMessage"

    // 谈聊抢红包 接口
    val messages_takeRedEnvelope: String get() = host + version + "/Messages/takeRedEnvelope"
    // 获取会话用户红包明细 接口（用户自用）
    val messages_checkRedEnvelope: String get() = host + version + "/Messages/checkRedEnvelope"

    //获取礼物列表（会话用）
    val messages_getGifts: String get() = host + version + "/Messages/getGifts"
    // 聊天拉黑
    val user_blackUser : String get() = host + version + "/user/blackUser"
    // 获取用户信息
    val user_getUserInfo: String get() = host + version + "/user/getUserInfo"

    //创建用户通话
    val call_callout: String get() = host + version + "/call/callout"

    // 智能呼叫
    val call_smartCall: String get() = host + version + "/call/smartCall"

    //开始通话
    val call_start: String get() = host + version + "/call/start"

    //通话心跳
    val call_keepAlive: String get() = host + version + "/call/keepAlive"

    //显示通话详情
    val call_getRecordsDetail: String get() = host + version + "/call/getRecordsDetail"
    //通话响铃
    val call_ring: String get() = host + version + "/call/ringing"
    //通话挂断
    val call_callEnd: String get() = host + version + "/call/callEnd"
    //获取认证状态 接口
    val mine_checkAuth: String get() = host + version + "/mine/checkAuth"
    //自拍认证 接口
    val mine_selfieAuth: String get() = host + version + "/mine/selfieAuth"

    //****************************** 我 的 模 块 ******************************//
    //获取我的 接口
    val mine_home: String get() = host + version + "/mine/home"

    //关注/粉丝列表
    val mine_concernFansList: String get() = host + version + "/mine/concernFansList"

    //获取黑名单列表 接口
    val mine_blackList: String get() = host + version + "/mine/blackList"

    //设置通话/谈聊拒绝模式 接口
    val mine_setRefuse: String get() = host + version + "/mine/setRefuse"

    //钱包详情
    val mine_wallet : String get() = host + version + "/mine/wallet"
    //充值列表
    val mine_chargePaymentList: String get() = host + version + "/mine/chargePaymentList"
    //充值
    val mine_recharge: String get() = host + version + "/mine/recharge"

    //网签
    val mine_netSign: String get() = host + version + "/mine/netSign"

    //提现账号列表 接口
    val mine_accountList: String get() = host + version + "/mine/accountList"

    //增加提现账号 接口
    val mine_addAccount: String get() = host + version + "/mine/addAccount"

    //删除提现账户 接口
    val mine_deleteAccount : String get() = host + version + "/mine/deleteAccount"

    //用户发起现金提现申请 接口
    val mine_withdraw: String get() = host + version + "/mine/withdraw"

    //获取提现明细 接口
    val mine_getWithdrawDetail: String get() = host + version + "/mine/getWithdrawDetail"

    //账单明细
    val mine_billDetailed: String get() = host + version + "/mine/billDetailed"

    //获取本人动态列表 接口
    val mine_momentList: String get() = host + version + "/mine/momentList"

    //获取用户动态列表 接口
    val user_getUserMoment: String get() = host + version + "/user/getUserMoment"

    //获取关注用户的动态列表
    val moment_concernList: String get() = host + version + "/moment/concernList"

    //绑定邀请人 接口
    val user_bindInviter: String get() = host + version + "/user/bindInviter"

    //获取邀请明细 接口
    val mine_getInviteDetail: String get() = host + version + "/mine/getInviteDetail"

    //获取个性化设置项 接口
    val user_getExtendConfig: String get() = host + version + "/user/getExtendConfig"
    //兴趣爱好配置
    val user_getHobbyConfig: String get() = host + version + "/user/getHobbyConfig"
    // 获取用户昵称配置
    val user_getNickNameLIst: String get() = host + version + "/user/getNickNameLIst"

    //上传用户相册图片接口
    val mine_uploadImages: String get() = host + version + "/mine/uploadImages"
    // 设置私密相册金币接口
    val user_privateAlbumCharging: String get() = host + version + "/user/privateAlbumCharging"

    //视频抢拍-时段
    val call_snapTimeList: String get() = host + version + "/call/snapTimeList"
    //参与用户视频抢拍接口
    val call_videoSnap: String get() = host + version + "/call/videoSnap"
    // 用户瓜分活动详情接口
    val user_carveUpDetails: String get() = host + version + "/user/carveUpDetails"
    // 用户点击瓜分钻石
    val user_clickCarveUp: String get() = host + version + "/user/clickCarveUp"
    // 获取vip充值配置表
    val user_vipPaymentList: String get() = host + version + "/user/vipPaymentList"
    // 兑换商品接口
    val user_goodsExchange: String get() = host + version + "/user/goodsExchange"
    // 获取用户兑换记录列表
    val user_exchangeRecord: String get() = host + version + "/user/exchangeRecord"
    // 获取礼物墙
    val mine_getGiftWall: String get() = host + version + "/mine/getGiftWall"

    // 获取公聊房列表
    val chatroom_publicRoom: String get() = host +version + "/chatroom/publicRoom"
    // 获取语音房间列表
    val chatroom_voiceRoom: String get() = host +version + "/chatroom/voiceRoom"
    // 获取自己的房间
    val chatroom_selfRoom: String get() = host +version + "/chatroom/selfRoom"
    // 创建房间
    val chatroom_createRoom: String get() = host +version + "/chatroom/createRoom"
    // 进入房间
    val chatroom_joinRoom: String get() = host +version + "/chatroom/joinRoom"
    // 获取在线用户
    val chatroom_getOnlineUser: String get() = host +version + "/chatroom/getOnlineUser"
    // 退出房间
    val chatroom_exitRoom: String get() = host +version + "/chatroom/exitRoom"
    // 发送消息
    val chatroom_sendMessage: String get() = host +version + "/chatroom/sendMessage"
    // 上麦下麦
    val chatroom_upMic: String get() = host +version + "/chatroom/upMic"
     // 管理/取消管理
    val chatroom_roomManage:String get() = host +version + "/chatroom/roomManage"
     // 禁言用户
    val chatroom_bannedUser:String get() = host +version + "/chatroom/bannedUser"
     // 关闭房间
    val chatroom_closeRoom: String get() = host + version + "/chatroom/closeRoom"
     // 聊天室抢红包
    val chatroom_grabRedEnvelope: String get() = host + version + "/chatroom/grabRedEnvelope"
}
