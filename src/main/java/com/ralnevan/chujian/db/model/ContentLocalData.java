package com.ralnevan.chujian.db.model;

import android.text.TextUtils;

import com.ralnevan.chujian.config.MessageType;

/**
 * Parsed message payload; which fields are set depends on the message kind, and boxed fields stay
 * null when absent from the JSON.
 */
public class ContentLocalData {
    public Integer type;    //类型
    public String ssid;
    public Integer sex;    /**用户性别**/
    public String hint;/**提示文本**/
    public Integer why;


    //MessageType
    public Integer msgtype;/**消息类型**/
    public String msgid;/**消息id**/
    public String head;/**头像**/
    public String nick;/**名字**/
    public Integer uid;

    //RedPacket
    public Integer cost;/**金额**/
    public String text;/**礼语**/

    //Text
    public String content;/**内容**/

    //Status
    public Integer status;/**状态**/

    //UpdateTime
    public String updateTime;/**更新时间**/

    //location
    public String location_image;//地图图片


    //VoiceRoom/房间消息
    public String color;
    public Integer size;
    public Integer bold;
    public Integer italic;

    //gift
    public Integer giftid;
    public String giftname;

    //emoji
    public Integer emid;
    public Integer code;
    public Integer num;

    //快速点击
    public Integer click;

    //地址坐标
    public String lng;
    public String lat;

    //房间id
    public Integer rid;

    public Integer roomId;//房间信息


    private Double _lng;
    /**
     * A cached value of null or 0 is parsed again; a null or unparsable lng returns 0 and caches
     * nothing.
     */
    public Double get_lng(){
        try {
            if (_lng == null || _lng == 0) _lng = Double.parseDouble(lng);
            return _lng;
        }catch (Exception e){
            e.printStackTrace();
            return 0D;
        }
    }
    private Double _lat;
    public Double get_lat(){
        try {
            if (_lat == null || _lat == 0)  _lat = Double.parseDouble(lat);
            return _lat;
        }catch (Exception e){
            e.printStackTrace();
            return 0D;
        }
    }
    public String addr;//地址

    public Integer chat_time;
    public String chat_nick;
    public String chat_head;

    public Integer initer;
    public Integer[] callee;//接收人id

    /**
     * Preview order: text, location, gift, red packet, emoji, call, then a generic fallback.
     */
    public String _content(){
        if (!TextUtils.isEmpty(content)){
            return content;
        }

        // Location is detected by lng alone; lat is not checked.
        if (!TextUtils.isEmpty(lng)){
            if (!TextUtils.isEmpty(addr)){
                return "[位置]" + addr;
            }
            return "[位置]";
        }

        // A null or 0 gift id falls through to the next kind.
        if (giftid != null && giftid > 0){
            if (!TextUtils.isEmpty(giftname)){
                return "[礼物]" + giftname;
            }
            return "[礼物]";
        }

        if (cost != null && cost > 0){
            if (!TextUtils.isEmpty(text)){
                return "[红包]" + text;
            }
            return "[红包]";
        }

        if (emid != null && emid > 0){
            return "[表情]";
        }

        if (!TextUtils.isEmpty(ssid)){
            if (!TextUtils.isEmpty(hint)) return hint;

            // ssid marks a call; type 1 is voice, any other type is video.
            return type != null && type == 1 ? "[语音通话]" : "[视频通话]";
        }

        return "发来一条消息";
    }


    /**
     *  解析出语音房格式化数据
     *  单色文本格式化, [姓名：] 粗体、[聊天内容]
     * @param msgType
     */
    public void parse2VoiceRoomFormart(int msgType) {

        // Style is always overwritten, even for message types whose content is left unchanged.
        color = "#FFC97E";
        size = 42;
        bold = 1;
        italic = 0;


        // Content is rewritten in place, so a second call adds the name prefix again.
        if (msgType == MessageType.INSTANCE.getTYPE_TEXT_201()){//文字聊天
            content =  "[" +nick + "：]" + content;
        }else if (msgType == MessageType.INSTANCE.getTYPE_GIFT_203()){//赠送礼物
            content =  "[" +nick + "]" + "送出礼物：" + "[" + giftname + "]";
        }
    }


    /**
     * Uses the same style as voice room messages.
     */
    public static ContentLocalData createNotice(String notice){
        ContentLocalData data = new ContentLocalData();
        data.color = "#FFC97E";
        data.size = 42;
        data.bold = 1;
        data.italic = 0;
        data.content = notice;
        return data;
    }
}
