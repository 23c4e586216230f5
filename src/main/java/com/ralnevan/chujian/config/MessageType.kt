package com.ralnevan.chujian.config

/**
 * @describe 消息类型
 */
object MessageType {
    //公共
    // 共享awariResource
    val TYPE_RESOURCE_5 = 5

    // 确认登录扣除隐身卡
    val TYPE_CONFIRM_100 = 100

    // 被踢掉登录
    val TYPE_LOGUT_101 = 101

    // 系统消息
    val TYPE_SYSTEM_102 = 102

    // 飘屏消息
    val TYPE_BULLET_103 = 103

    // 警告消息
    val TYPE_ALERT_104 = 104

    // 扣费消息
    val TYPE_COST_105 = 105

    // 广播消息
    val TYPE_NOTICE_106 = 106

    // 被加管理or取消管理
    val TYPE_ROOM_MANAGER_107 = 107

    // 连麦队列
    val TYPE_REQ_MIC_108 = 108

    // 文字消息
    val TYPE_TEXT_201 = 201

    // 表情消息
    val TYPE_EXPRESSION_202 = 202

    // 礼物消息
    val TYPE_GIFT_203 = 203

    // 位置消息
    val TYPE_LOCATION_204 = 204

    // 红包消息
    val TYPE_RED_ENVELOPE_205 = 205

    //有人呼叫
    val TYPE_CALL_START_300 = 300

    //通话铃声
    val TYPE_CALL_RINGING_301 = 301

    //开始通话
    val TYPE_CALL_ANSWER_302 = 302

    //结束通话
    val TYPE_CALL_END_303 = 303

    /*Room*/
    /**
     * content acc
     * <p>
     * 上麦
     */
    val TYPE_ROOM_USER_MIC_UP_1 = 1

    /**
     * content acc
     * <p>
     * 下麦
     */
    val TYPE_ROOM_USER_MIC_DOWN_2 = 2

    /**
     * content mp
     * <p>
     * 开麦
     */
    val TYPE_ROOM_USER_MIC_OPEN_3 = 3

    /**
     * content mp
     * <p>
     * 关麦
     */
    val TYPE_ROOM_USER_MIC_CLOSE_4 = 4

    /**
     * content acc
     * <p>
     * 踢出房间
     */
    val TYPE_ROOM_USER_KICK_5 = 5

    /**
     * content room null
     * <p>
     * 开启房间
     */
    val TYPE_ROOM_OPEN_6 = 6

    /**
     * content room null
     * <p>
     * 关闭房间
     */
    val TYPE_ROOM_CLOSE_7 = 7

    /**
     * content acc
     * <p>
     * 禁言
     */
    val TYPE_ROOM_USER_GAG_ON_8 = 8

    /**
     * content acc
     * <p>
     * 取消禁言
     */
    val TYPE_ROOM_USER_GAG_OFF_9 = 9

    /*金额*/
    //消息费用

    // 消息类扣除金额--文字--暂时使用默认值
    var COST_TEXT = 10

    // 消息类扣除金额--表情--暂时使用默认值
    var COST_EXPRESSION = 10

    // 消息类扣除金额--位置--暂时使用默认值
    var COST_LOCATION = 10

    // 扣花费类别--礼物--暂时使用默认值
    var COST_GIFT = 0

    // 扣花费类别--红包--暂时使用默认值
    var COST_RED_ENVELOPE = 0
}
