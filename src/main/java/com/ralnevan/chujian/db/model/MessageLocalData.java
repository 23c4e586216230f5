package com.ralnevan.chujian.db.model;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.hm.library.util.GsonUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralnevan.chujian.app.App;

import java.io.Serializable;

/**
 * One row per message; only data_json is stored, and the parsed payload lives in an unstored
 * cache.
 */
@DatabaseTable(tableName = "message")
public class MessageLocalData implements Serializable , MultiItemEntity {

    @DatabaseField(columnName = "id" ,id = true)
    public String id;//消息日志的id


    @DatabaseField
    public Integer type;    //消息类型

    @DatabaseField
    public Long ts;    //时间戳

    //发送方
    @DatabaseField
    public String from;



    //接收方
    @DatabaseField
    public String to;


    @DatabaseField
    public String data_json;

    /**
     * Not a column; filled lazily by _data or set directly, and not written back into data_json.
     */
    private ContentLocalData data;//原始数据

    public void setData(ContentLocalData data) {
        this.data = data;
    }

    /**
     * A null or non-numeric value gives 0.
     */
    public int _fromUid(){
        try {
            return Integer.parseInt(from);
        }catch (Exception e){
            return 0;
        }
    }

    public int _toUid(){
        try {
            return Integer.parseInt(to);
        }catch (Exception e){
            return 0;
        }
    }

    public int _roomId(){
        try {
            // 0 when there is no payload or roomId is null, since unboxing null throws.
            return _data().roomId;
        }catch (Exception e){
            return 0;
        }
    }

    public int _chatUid(){
        // With no logged-in user, 0 is used as my uid.
        int myUid = App.instance.getUserInfo() == null ? 0 : App.instance.getUserInfo().getUid();
        return _chatUid(myUid);
    }

    public int _chatUid(int myUid){
        // From "100" to "200": my uid 100 gives 200, any other uid gives 100.
        if (myUid == _fromUid()) return _toUid();
        return _fromUid();
    }

    /**
     * A successful parse is cached; a failed parse returns null and is retried on the next call.
     */
    public ContentLocalData _data(){
        if (data != null) return data;

        if (TextUtils.isEmpty(data_json)) return null;

        try {
            data = GsonUtil.fromJson(data_json, ContentLocalData.class);
            return data;
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    //强制转成原始数据
    public void setForceData(ContentLocalData data) {
        this.data = data;
    }

    public String dataToJson(){
        // Serializes only the cached payload and returns null if it has not been parsed or set
        // yet.
        if (data == null) return null;

        try {
            return GsonUtil.toJson(data);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int getItemType() {
        // Unboxed to int, so type must be set before the list uses this item.
        return type;
    }

    public static MessageLocalData clone(MessageLocalData localData){
        return clone(localData, true);
    }

    /**
     * The payload is copied field by field; sex, uid, num, click, rid and roomId are not copied,
     * so the clone's _roomId() is 0.
     */
    public static MessageLocalData clone(MessageLocalData localData, Boolean isNeedDataJson){
        if (localData == null) return null;

        MessageLocalData msg = new MessageLocalData();
        msg.id = localData.id;
        msg.type = localData.type;
        msg.from = localData.from;
        msg.to = localData.to;
        msg.ts = localData.ts;
        //缓存的ContentLocalData
        if (localData._data() != null){
            msg.setForceData(new ContentLocalData());
            msg._data().nick = localData._data().nick;
            msg._data().head = localData._data().head;
            msg._data().content = localData._data().content;
            msg._data().lng = localData._data().lng;
            msg._data().lat = localData._data().lat;
            msg._data().addr = localData._data().addr;
            msg._data().location_image = localData._data().location_image;
            msg._data().cost = localData._data().cost;
            msg._data().text = localData._data().text;
            msg._data().status = localData._data().status;
            msg._data().updateTime = localData._data().updateTime;
            msg._data().giftid = localData._data().giftid;
            msg._data().giftname = localData._data().giftname;
            msg._data().emid = localData._data().emid;
            msg._data().code = localData._data().code;
            msg._data().msgtype = localData._data().msgtype;
            msg._data().msgid = localData._data().msgid;
            msg._data().color = localData._data().color;
            msg._data().size = localData._data().size;
            msg._data().bold = localData._data().bold;
            msg._data().italic = localData._data().italic;
            msg._data().hint = localData._data().hint;
            msg._data().ssid = localData._data().ssid;
            msg._data().type = localData._data().type;
            msg._data().why = localData._data().why;
            msg._data().chat_time = localData._data().chat_time;
            msg._data().chat_nick = localData._data().chat_nick;
            msg._data().chat_head = localData._data().chat_head;

            msg._data().initer = localData._data().initer;
            // The array is shared with the source, not copied.
            msg._data().callee = localData._data().callee;
        }


        // Copies data_json when requested; an empty one is rebuilt from the copied source payload.
        // Without the flag, data_json stays null.
        if (isNeedDataJson && TextUtils.isEmpty(msg.data_json = localData.data_json)){
            msg.data_json = localData.dataToJson();
        }

        return msg;
    }
}
