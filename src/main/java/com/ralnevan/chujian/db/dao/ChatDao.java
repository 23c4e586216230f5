/*
 * Wraps the chat table's DAO with lookups, paged lists, unread bookkeeping and deletes. One shared
 * instance is built on the first getInstance from the application context and gets its DAO from
 * DataHelper through OpenHelperManager. Write methods report success only when exactly one row
 * changed. Most methods log failures and return null, an empty list, false or 0 instead of
 * throwing. Deleting a chat also deletes its messages through MessageDao.
 */
package com.ralnevan.chujian.db.dao;

import android.content.Context;

import com.hm.library.app.Cacher;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralnevan.chujian.app.App;
import com.ralnevan.chujian.app.AppCode;
import com.ralnevan.chujian.db.DataHelper;
import com.ralnevan.chujian.db.model.ChatLocalData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ChatDao {

    private static ChatDao instance;
    private DataHelper databaseHelper = null;
    private Dao<ChatLocalData, String> dao = null;

    public ChatDao(Context context) {

        dao = getHelper(context).getChatDao();
        // Failing here matters because every method uses dao without a null check.
        if (dao == null) throw new RuntimeException("db init failed");
    }

    public static ChatDao getInstance() {
        // The first call needs App.instance already set, since it supplies the context.
        if (instance == null) {
            instance = new ChatDao(App.instance);
        }
        return instance;
    }

    /**
     * get the helper for this service
     */
    private DataHelper getHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, DataHelper.class);
        }
        return databaseHelper;
    }

    public ChatLocalData find(String id) {

        try {
            // Returns null both when no row has this id and when the query fails.
            return dao.queryForId(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<ChatLocalData> findList(int type, int uid, int offset, int limit) {
        List<ChatLocalData> result = new ArrayList<ChatLocalData>();

        try {
            QueryBuilder<ChatLocalData, String> queryBuilder = dao.queryBuilder();
            // Newest first by time, skipping offset rows and returning at most limit; for example,
            // offset 20 and limit 20 give the third page of 20.
            queryBuilder
                    .orderBy("time", false)
                    .offset((long) offset)
                    .limit((long) limit)
                    .where()
                    .eq("my_uid", uid)
                    .and()
                    .eq("type", type);

            result = queryBuilder.query();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //增或更新
    public boolean createOrUpdate(final ChatLocalData chatLocalData) {

        boolean is = false;
        try {
            // Inserts when the id is new and updates otherwise; true only when the reported
            // changed-line count is exactly 1.
            Dao.CreateOrUpdateStatus ret = dao.createOrUpdate(chatLocalData);
            int i = ret.getNumLinesChanged();
            System.out.println("createOrUpdate getNumLinesChanged:" + i);
            is = (i == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return is;
    }

    //更新聊天对象昵称和头像
    public boolean updateChatInfo(String id, String nick, String head) {

        boolean is = false;
        try {
            UpdateBuilder<ChatLocalData, String> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("nick", nick).updateColumnValue("head", head);

            int i = updateBuilder.update();
            System.out.println("updateChatInfo getNumLinesChanged:" + i);
            is = (i == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return is;
    }

    public boolean read(int myUid, int type, int cid) {
        // Rebuilds the row id from its parts, for example myUid 5, type 1 and cid 42 give
        // "5_1_42"; ids stored in another form will not match.
        return read(myUid + "_" + type + "_" + cid);
    }

    public boolean read(String id) {

        boolean is = false;
        try {
            UpdateBuilder<ChatLocalData, String> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("id", id);
            // Sets the counter to zero instead of decrementing it, so the whole chat counts as
            // read.
            updateBuilder.updateColumnValue("unread", 0);

            int i = updateBuilder.update();
            System.out.println("updateColumnValue unread getNumLinesChanged:" + i);
            is = (i == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return is;
    }


    public long unreadCountAll(int type, int uid) {
        long unreadCount = 0;

        try {
            // SUM over no matching rows gives NULL, so parsing fails in the inner catch and the
            // count stays 0.
            GenericRawResults<String[]> rawResults = dao.queryRaw(
                    "SELECT sum(unread) FROM chat WHERE unread > 0 AND type = " + type + " AND my_uid = " + uid);

            try {
                unreadCount = Long.parseLong(rawResults.getFirstResult()[0]);
            } catch (Exception e) {
            }

            try {
                // 系统消息
                Integer systemMessageCount = Cacher.INSTANCE.get(AppCode.INSTANCE.getCountSystemMessage(), 0);

                // 在线客服消息
                Integer serviceMessageCount = Cacher.INSTANCE.get(AppCode.INSTANCE.getCountServiceMessage(), 0);

                unreadCount = unreadCount + systemMessageCount + serviceMessageCount;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Only a failing raw query reaches this catch, and it sets the whole total to 0.
            unreadCount = 0;
        }

        return unreadCount;
    }

    public void clean() {
        try {
            dao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean delete(String id) {
        try {

            // The row is loaded first because my_uid and chat_id are needed for the message
            // cleanup after it is gone.
            ChatLocalData data = find(id);
            if (data == null) return false;

            boolean is = dao.deleteById(id) > 0;

            if (is) {
                // Messages are removed only when the chat row was actually deleted.
                MessageDao.getInstance().deleteByChat(data.my_uid, data.chat_id);
            }

            return is;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
