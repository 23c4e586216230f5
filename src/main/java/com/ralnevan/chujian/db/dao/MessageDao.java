/*
 * Reads and writes the local message table through an ORMLite Dao taken from the shared
 * DataHelper, and exposes a lazily created instance for the whole process. Writes go through
 * createOrUpdate. For call-type messages it first merges any stored record with the same ssid, so
 * one call session keeps one row, and it rebuilds data_json from the edited payload. Reads either
 * use ORMLite query builders or build SQL strings by hand, with each result row copied field by
 * field into MessageLocalData. Several filters match text inside the serialized data_json, such as
 * roomId, ssid and why. The query methods print exceptions and return an empty list, null, false
 * or 0 instead of throwing.
 */
package com.ralnevan.chujian.db.dao;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralnevan.chujian.app.App;
import com.ralnevan.chujian.config.MessageConfig;
import com.ralnevan.chujian.config.MessageGroup;
import com.ralnevan.chujian.config.MessageType;
import com.ralnevan.chujian.db.DataHelper;
import com.ralnevan.chujian.db.model.MessageLocalData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageDao {

    /**
     * DatabaseHelper
     */
    private DataHelper databaseHelper = null;

    /**
     * ORMLite Dao keyed by the String id column; every query below runs through it, and the
     * constructor never leaves it null.
     */
    private Dao<MessageLocalData, String> dao = null;

    /**
     * Created on first use by getInstance; the public constructor can still build further
     * instances.
     */
    private static MessageDao instance;

    /**
     * 单例模式 获取MessageDao
     */
    public static MessageDao getInstance() {
        // The first call builds the instance from the application context held in App.instance,
        // and later calls return that same object.
        if (instance == null) {
            instance = new MessageDao(App.instance);
        }
        return instance;
    }

    public MessageDao(Context context) {
        // The helper is resolved first because getHelper only creates one while databaseHelper is
        // null; a null Dao aborts construction with a RuntimeException, so a built MessageDao
        // always has a usable dao.
        this.databaseHelper = getHelper(context);
        dao = this.databaseHelper.getMessageDao();
        if (dao == null) {
            throw new RuntimeException("db init failed");
        }
    }

    private DataHelper getHelper(Context context) {
        if (databaseHelper == null) {
            // OpenHelperManager returns the application's shared DataHelper, creating it on the
            // first request.
            databaseHelper = OpenHelperManager.getHelper(context, DataHelper.class);
        }
        return databaseHelper;
    }

    /**
     * 增加或修改 传入一个 model 修改或添加
     */
    public boolean createOrUpdate(MessageLocalData model) {
        // Stays false unless the upsert reports exactly one changed row; any exception also leaves
        // it false.
        boolean ret = false;
        try {
            // 通话，多条记录需要特殊处理一下
            if (MessageGroup.INSTANCE.getCall_array().contains(model.type)) {
                // Call details live in the payload parsed by _data(); without a payload there is
                // no ssid to merge on, so the write is refused.
                if (model._data() == null) {
                    return false;
                }
                //已存在主呼或被呼记录，替换
                MessageLocalData ca = findCall(model._data().ssid);
                // Reusing the stored row's id makes the upsert below update that row instead of
                // inserting another, and copying from, to, ts, nick and head keeps the row's first
                // participants and timestamp.
                if (ca != null) {
                    model.id = ca.id;
                    model.from = ca.from;
                    model.to = ca.to;
                    model.ts = ca.ts;
                    model._data().nick = ca._data().nick;
                    model._data().head = ca._data().head;

                    //这三个字段，旧记录有值时沿用旧值

                    if (!TextUtils.isEmpty(ca._data().chat_head)) {
                        model._data().chat_head = ca._data().chat_head;
                    }
                    if (!TextUtils.isEmpty(ca._data().chat_nick)) {
                        model._data().chat_nick = ca._data().chat_nick;
                    }
                    if (ca._data().chat_time != null) {
                        model._data().chat_time = ca._data().chat_time;
                    }

                    System.out.println("createOrUpdate model type is call, replace with " + ca.id);
                }

                //补充一下字段
                if (TextUtils.isEmpty(model._data().hint)) {
                    String hint = null;
                    switch (model.type) {
                        case 300: {//呼叫中
                            hint = "呼叫中";
                            break;
                        }
                        case 301: {//已振铃
                            hint = "已振铃";
                            break;
                        }
                        case 302: {//通话中
                            hint = "通话中";
                            break;
                        }
                        case 303: {
                            hint = "已结束";
                            break;
                        }
                        default:
                            break;
                    }
                    // Any other call type leaves hint null, so content keeps whatever value it
                    // already had.
                    if (!TextUtils.isEmpty(hint)) {
                        System.out.println("hint is empty ,fill content with " + hint);
                        model._data().content = hint;
                    }
                }

                //当通话时长大于0就做处理
                try {
                    // A positive chat_time overrides the status text above, including a chat_time
                    // copied from the stored record: a type 302 record with chat_time 45 ends with
                    // content 通话结束 rather than 通话中.
                    if (model._data().chat_time != null && model._data().chat_time > 0) {
                        model._data().content = "通话结束";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //更新完成设置新内容
                model.data_json = model.dataToJson();
            }

            // For call messages data_json was just regenerated from the edited payload, so the
            // merged fields are what gets stored; ORMLite inserts or updates depending on whether
            // a row with model.id exists.
            int linesChange = dao.createOrUpdate(model).getNumLinesChanged();
            System.out.println("createOrUpdate getNumLinesChanged:" + linesChange);
            //影响行数只有1行
            if (linesChange == 1) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 按 id 更新消息的 data_json
     */
    public boolean updateData(String id, String dataJson) {
        boolean ret = false;
        try {
            // Replaces only the data_json column of the row with this id and leaves type, from, to
            // and ts alone; an unknown id changes 0 rows and returns false.
            UpdateBuilder<MessageLocalData, String> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("data_json", dataJson);

            int linesChange = updateBuilder.update();
            //影响行数只有1行
            System.out.println("updateColumnValue unread getNumLinesChanged:" + linesChange);
            if (linesChange == 1) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取本地聊天记录
     *
     * @return 获取到对应查询结果 MessageLocalData 列表
     */
    public List<MessageLocalData> findList(String types, int selfId, int otherId, int page, int pageSize) {
        // 双方互发的消息，排除群聊（没有 roomId 或 roomId 为 0）
        String sql = "SELECT * from message WHERE ((`to` = '" + otherId + "' AND `from` = '" + selfId + "') OR (`to` = '" + selfId + "' AND `from` = '" + otherId + "')) AND type in (" + types + ") AND (`data_json` not like " + "'%\"roomId\":%'" + " OR `data_json` like " + "'%\"roomId\":0%'" + " ) ORDER BY `ts` DESC LIMIT " + pageSize + " OFFSET " + page * pageSize;
        // Matches messages in both directions between selfId and otherId and keeps rows whose
        // data_json has no roomId key or has roomId 0. Pages are taken newest first, so page 2
        // with pageSize 20 gives LIMIT 20 OFFSET 40. types is inserted as written into the IN
        // list, so it has to be a comma-separated list such as 300,301.
        return findBySql(sql);
    }

    /**
     * 获取群聊天记录
     *
     * @return 获取到对应查询结果 MessageLocalData 列表
     */
    public List<MessageLocalData> findList(String types, int roomId, int page, int pageSize) {
        // Room rows are found by text match on data_json: for roomId 12 the patterns are
        // "roomId":12, and "roomId":12}, and the comma or brace after the number keeps room 123
        // from matching room 12.
        String sql = "SELECT * from message WHERE (`data_json` like " + "'%\"roomId\":" + roomId + ",%' OR `data_json` like " + "'%\"roomId\":" + roomId + "}%') AND type in (" + types + ") ORDER BY `ts` DESC LIMIT " + pageSize + " OFFSET " + page * pageSize;
        return findBySql(sql);
    }

    /**
     * 通过SQL 获取本地聊天记录
     *
     * @return 获取到对应查询结果 MessageLocalData 列表
     */
    private List<MessageLocalData> findBySql(String sql) {
        // Starts empty, so a failed query still returns a list and never null.
        List<MessageLocalData> modelList = new ArrayList<>();
        try {
            // The mapper copies the six known columns by name and skips any others. type and ts
            // are parsed as numbers, so a null or non-numeric value in either throws and ends the
            // read in the catch below.
            GenericRawResults<MessageLocalData> rawResults = dao.queryRaw(sql, new RawRowMapper<MessageLocalData>() {
                public MessageLocalData mapRow(String[] columnNames, String[] resultColumns) {
                    MessageLocalData user = new MessageLocalData();
                    for (int i = 0; i < columnNames.length; i++) {
                        switch (columnNames[i]) {
                            case "id": {
                                user.id = resultColumns[i];
                                // continue jumps straight to the next column; nothing follows the
                                // switch, so it has the same effect as the default's break.
                                continue;
                            }
                            case "type": {
                                user.type = Integer.parseInt(resultColumns[i]);
                                continue;
                            }
                            case "from": {
                                user.from = resultColumns[i];
                                continue;
                            }
                            case "to": {
                                user.to = resultColumns[i];
                                continue;
                            }
                            case "data_json": {
                                user.data_json = resultColumns[i];
                                continue;
                            }
                            case "ts": {
                                user.ts = Long.parseLong(resultColumns[i]);
                                continue;
                            }
                            default:
                                break;
                        }
                    }
                    return user;
                }
            });
            // Rows arrive newest first from ORDER BY ts DESC, and the collected list is reversed
            // afterwards so callers get the page oldest first.
            for (MessageLocalData m : rawResults) {
                modelList.add(m);
            }
            //聊天记录按时间升序排列
            Collections.reverse(modelList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modelList;
    }

    /**
     * 通过id 获取本地消息
     *
     * @param id 主键
     * @return MessageLocalData
     */
    public MessageLocalData find(String id) {
        try {
            // Primary-key lookup; gives null both when no row has this id and when the query
            // fails.
            return dao.queryForId(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 通过3方会话id 获取本地 type = call 取第一条，通常两条记录是一样的，暂时取一条
     *
     * @param callSsid 会话id
     * @return MessageLocalData
     */
    public MessageLocalData findCall(String callSsid) {
        // Returns the first row whose data_json contains "ssid":"<callSsid>", whatever its type
        // and in no set order, so when several rows share an ssid the database picks which one
        // comes back; createOrUpdate relies on this to find the row to merge into.
        try {
            // data_json是字符串，字符串包含另一个字符串需要用like，like用法为："%abc%"，即前后各加一个百分号%
            return dao.queryBuilder().where().like("data_json", "%\"ssid\":\"" + callSsid + "\"%").queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 通过id 删除本地
     *
     * @param id 主键
     * @return 是否成功
     */
    public boolean delete(String id) {
        boolean ret = false;
        try {
            // deleteById returns the number of rows removed, so an id with no row gives 0 and the
            // method returns false.
            if (dao.deleteById(id) > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return ret;
    }

    /**
     * 删除两个人之间的所有消息
     *
     * @param from 自己id
     * @param to   对方id
     * @return 是否成功
     */
    public boolean deleteByChat(int from, int to) {
        try {
            // Removes messages in both directions between the two ids, whatever their type or
            // room; true means the statement ran, not that any row was deleted.
            String sql = "DELETE FROM message WHERE (`from` = '" + from + "' AND `to` = '" + to + "') OR (`from` = '" + to + "' AND `to` = '" + from + "')";
            dao.executeRaw(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除所有消息
     */
    public void clean() {
        // A DeleteBuilder with no where clause removes every row of the message table.
        DeleteBuilder<MessageLocalData, String> deleteBuilder = dao.deleteBuilder();
        try {
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 最后一条通知时间
     *
     * @return 最后一条通知时间
     */
    public Long lastSystemMessageTime(int self_uid) {
        try {
            QueryBuilder<MessageLocalData, String> queryBuilder = dao.queryBuilder();
            // Sorting by ts descending before queryForFirst picks the newest system message
            // addressed to self_uid; 0 is returned when none exists or the query fails.
            queryBuilder.orderBy("ts", false);

            MessageLocalData m = queryBuilder.where().eq("type", MessageType.INSTANCE.getTYPE_SYSTEM_102()).and().eq("to", self_uid).queryForFirst();
            //returns null if there is no data
            if (m != null) {
                return m.ts;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * 最后一条 未接来电 时间
     *
     * @return 最后一条 未接来电 时间
     */
    public Long lastCallMissedTime(int uid) {
        List<MessageLocalData> modelList = new ArrayList<>();
        // Selects the newest type 303 row in either direction for uid whose data_json contains a
        // why value starting with 1, 2, 3 or 4.
        String sql = "SELECT * from message WHERE (`to` = '" + uid + "' OR `from` = '" + uid + "') AND type = 303 AND (data_json like '%\"why\":1%'" + "or data_json like '%\"why\":2%'" + "or data_json like '%\"why\":3%'" + "or data_json like '%\"why\":4%') ORDER BY `ts` DESC LIMIT 1";
        Long ts = 0L;
        try {
            GenericRawResults<MessageLocalData> rawResults = dao.queryRaw(sql, new RawRowMapper<MessageLocalData>() {
                public MessageLocalData mapRow(String[] columnNames, String[] resultColumns) {
                    MessageLocalData user = new MessageLocalData();
                    for (int i = 0; i < columnNames.length; i++) {
                        switch (columnNames[i]) {
                            case "id": {
                                user.id = resultColumns[i];
                                continue;
                            }
                            case "type": {
                                user.type = Integer.parseInt(resultColumns[i]);
                                continue;
                            }
                            case "from": {
                                user.from = resultColumns[i];
                                continue;
                            }
                            case "to": {
                                user.to = resultColumns[i];
                                continue;
                            }
                            case "data_json": {
                                user.data_json = resultColumns[i];
                                continue;
                            }
                            case "ts": {
                                user.ts = Long.parseLong(resultColumns[i]);
                                continue;
                            }
                            default:
                                break;
                        }
                    }
                    return user;
                }
            });
            // LIMIT 1 allows at most one row, and only its ts is kept; ts stays 0 when nothing
            // matches.
            for (MessageLocalData m : rawResults) {
                ts = m.ts;
                break;
            }
            // Closes the raw results once the loop has read its row.
            rawResults.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ts;
    }

    /**
     * 最后一条 服务消息 时间
     *
     * @return 最后一条 服务消息 时间
     */
    public Long lastServiceMessageTime(int self_uid) {
        try {
            QueryBuilder<MessageLocalData, String> queryBuilder = dao.queryBuilder();
            // Same newest-first lookup as lastSystemMessageTime, but it selects messages sent from
            // the service chat id to self_uid, whatever their type.
            queryBuilder.orderBy("ts", false);

            MessageLocalData m = queryBuilder.where().eq("from", MessageConfig.INSTANCE.getSERVICE_CHAT_ID()).and().eq("to", self_uid).queryForFirst();
            //returns null if there is no data
            if (m != null) {
                return m.ts;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * 清除某类消息
     */
    public void cleanByType(int uid, int type) {
        DeleteBuilder<MessageLocalData, String> deleteBuilder = dao.deleteBuilder();
        try {
            // Removes only rows of this type addressed to uid; rows uid sent are kept, whereas
            // cleanByTypes matches uid as sender or receiver.
            deleteBuilder.where().eq("type", type).and().eq("to", uid);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除某类消息组
     */
    public void cleanByTypes(int uid, String types) {
        try {
            // types goes into the IN list as written, so 300,301,302,303 clears all four types in
            // either direction for uid.
            String sql = "DELETE FROM message WHERE (`from` = '" + uid + "' OR `to` = '" + uid + "') AND type in (" + types + ")";
            dao.executeRaw(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 自己的 未接来电 列表
     */
    public List<MessageLocalData> getMissedCallList(int uid, int page, int pageSize) {
        List<MessageLocalData> modelList = new ArrayList<>();
        // Unlike lastCallMissedTime, only calls addressed to uid are included, and the page keeps
        // newest-first order because this method does not reverse it the way findList does.
        String sql = "SELECT * from message WHERE (`to` = '" + uid + "') AND type = 303 AND (data_json like '%\"why\":1%'" + "or data_json like '%\"why\":2%'" + "or data_json like '%\"why\":3%'" + "or data_json like '%\"why\":4%') ORDER BY `ts` DESC LIMIT " + pageSize + " OFFSET " + page * pageSize;
        try {
            GenericRawResults<MessageLocalData> rawResults = dao.queryRaw(sql, new RawRowMapper<MessageLocalData>() {
                public MessageLocalData mapRow(String[] columnNames, String[] resultColumns) {
                    MessageLocalData user = new MessageLocalData();
                    for (int i = 0; i < columnNames.length; i++) {
                        switch (columnNames[i]) {
                            case "id": {
                                user.id = resultColumns[i];
                                continue;
                            }
                            case "type": {
                                user.type = Integer.parseInt(resultColumns[i]);
                                continue;
                            }
                            case "from": {
                                user.from = resultColumns[i];
                                continue;
                            }
                            case "to": {
                                user.to = resultColumns[i];
                                continue;
                            }
                            case "data_json": {
                                user.data_json = resultColumns[i];
                                continue;
                            }
                            case "ts": {
                                user.ts = Long.parseLong(resultColumns[i]);
                                continue;
                            }
                            default:
                                break;
                        }
                    }
                    return user;
                }
            });
            for (MessageLocalData m : rawResults) {
                modelList.add(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modelList;
    }

    /**
     * 列表
     *
     * @return 获取到对应查询结果 MessageLocalData 列表
     */
    public List<MessageLocalData> getMessageListByTypes(int uid, String types, int page, int pageSize) {
        List<MessageLocalData> modelList = new ArrayList<>();
        // Matches uid as sender or receiver and returns the page newest first; page 0 with
        // pageSize 10 gives the ten most recent matching rows.
        String sql = "SELECT * from message WHERE (`to` = '" + uid + "' OR `from` = '" + uid + "') AND type in (" + types + ") ORDER BY `ts` DESC LIMIT " + pageSize + " OFFSET " + page * pageSize;
        try {
            GenericRawResults<MessageLocalData> rawResults = dao.queryRaw(sql, new RawRowMapper<MessageLocalData>() {
                public MessageLocalData mapRow(String[] columnNames, String[] resultColumns) {
                    MessageLocalData user = new MessageLocalData();
                    for (int i = 0; i < columnNames.length; i++) {
                        switch (columnNames[i]) {
                            case "id": {
                                user.id = resultColumns[i];
                                continue;
                            }
                            case "type": {
                                user.type = Integer.parseInt(resultColumns[i]);
                                continue;
                            }
                            case "from": {
                                user.from = resultColumns[i];
                                continue;
                            }
                            case "to": {
                                user.to = resultColumns[i];
                                continue;
                            }
                            case "data_json": {
                                user.data_json = resultColumns[i];
                                continue;
                            }
                            case "ts": {
                                user.ts = Long.parseLong(resultColumns[i]);
                                continue;
                            }
                            default:
                                break;
                        }
                    }
                    return user;
                }
            });
            for (MessageLocalData m : rawResults) {
                modelList.add(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modelList;
    }


    /**
     * 列表
     *
     * @return 获取到对应查询结果 MessageLocalData 列表
     */
    public List<MessageLocalData> getMessageListByType(int uid, int type, int page, int pageSize) {
        List<MessageLocalData> modelList = new ArrayList<>();
        QueryBuilder<MessageLocalData, String> queryBuilder = dao.queryBuilder();
        try {
            // Builder form of the query above, limited to rows addressed to uid; on any failure
            // the empty list created above is returned.
            queryBuilder.orderBy("ts", false).limit(Long.valueOf(pageSize)).offset(Long.valueOf(page * pageSize));
            Where<MessageLocalData, String> where = queryBuilder.where();
            where.eq("type", type).and().eq("to", uid);
            modelList = queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modelList;
    }
}
