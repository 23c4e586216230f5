package com.ralnevan.chujian.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralnevan.chujian.config.ChatType;
import com.ralnevan.chujian.db.dao.ChatDao;
import com.ralnevan.chujian.ui.bean.CallInfoData;

import java.io.Serializable;

/**
 * One row per conversation, keyed by id; rows are only created or updated through log.
 */
@DatabaseTable(tableName = "chat")
public class ChatLocalData implements Serializable  {

    /**
     * Built as type_myUid_chatId, e.g. type 2, my uid 100, peer 200 give "2_100_200".
     */
    @DatabaseField(columnName = "id" ,id = true)
    public String id;

    /**
     * 我的uid
     */
    @DatabaseField
    public int my_uid;

    /**
     * 对方uid
     */
    @DatabaseField
    public int chat_id;

    /**
     * 未读个数
     */
    @DatabaseField
    public int unread;

    @DatabaseField
    public int type;



    @DatabaseField
    public String nick;


    @DatabaseField
    public String head;

    /**
     * 内容 或 内容类型
     */
    @DatabaseField
    public String content;

    /**
     * 可用于存储排序时间戳
     */
    @DatabaseField
    public Long time;



    public static boolean log(CallInfoData callInfoData, String content, long time){
        int my_uid;
        int chat_id;
        String nick;
        String head;

        // The caller is on the from side, so the peer and its name and head come from the opposite
        // side.
        my_uid = callInfoData.isCaller ? callInfoData.from_uid : callInfoData.to_uid;
        chat_id = callInfoData.isCaller ? callInfoData.to_uid : callInfoData.from_uid;
        nick = callInfoData.isCaller ? callInfoData.to_name : callInfoData.from_name;
        head = callInfoData.isCaller ? callInfoData.to_head : callInfoData.from_head;

        // Always logged as a private chat sent by me, so unread ends at 0.
        return ChatLocalData.log(true, ChatType.INSTANCE.getBiunique(),my_uid, chat_id, nick, head, content, time);
    }


    /**
     * Unread starts at 1 on a new row and grows by 1 on an existing row, before the isFromMe reset
     * below.
     */
    public static boolean log(boolean isFromMe, int type,int my_uid, int chat_id,String nick,String head,String content , long time){
        String id = type + "_" + my_uid + "_" + chat_id;
        ChatLocalData chat = ChatDao.getInstance().find(id);

        if (chat == null){//首次生成
            chat = new ChatLocalData();
            chat.id = id;
            chat.my_uid = my_uid;
            chat.chat_id = chat_id;
            chat.unread = 1;
            chat.type = type;
            chat.nick = nick;
            chat.head = head;
        }else {//更新时更新未读个数
            chat.unread += 1;
        }


        // Only private chats refresh name and head; other types keep the values stored when the
        // row was created.
        if (type == ChatType.INSTANCE.getBiunique()){//私聊
            //私聊时总是更新昵称和头像
            chat.nick = nick;
            chat.head = head;
        }

        //来自我的消息不计未读
        if (isFromMe){
            // Runs after the increment, so my own message clears all earlier unread too.
            chat.unread = 0;
        }

        // Content and time are overwritten on every call; time is the sort key.
        chat.content = content ;
        chat.time = time;
        return ChatDao.getInstance().createOrUpdate(chat);
    }

    /**
     * 仅在会话不存在时创建会话
     */
    public static boolean initLog(boolean isFromMe, int type,int my_uid, int chat_id,String nick,String head,String content , long time){
        // Must match the id format in log, or an existing row is not found.
        String id = type + "_" + my_uid + "_" + chat_id;
        ChatLocalData chat = ChatDao.getInstance().find(id);
        if (chat == null){
            return log(isFromMe, type, my_uid, chat_id,nick,head, content, time);
        }
        // An existing row is left untouched and still reports success.
        return  true;
    }



}
