/*
 * Opens the local SQLite cache through OrmLite and hands out DAOs for the moment, message and chat
 * models. The tables are created on first open, and any version change drops and recreates all
 * three, discarding cached rows. The getters build each DAO lazily and keep it in daoMaps until
 * close clears the map.
 */
package com.ralnevan.chujian.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralnevan.chujian.db.model.ChatLocalData;
import com.ralnevan.chujian.db.model.MessageLocalData;
import com.ralnevan.chujian.db.model.MomentLocalData;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Read only by the constructor, so a change affects only helpers created afterwards.
     */
    public static String DATABASE_NAME = "cache.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 8;

    /**
     * Keyed by fixed names; entries go away only when close clears the map.
     */
    Map<String, Dao> daoMaps = null;

    public DataHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        initDaoMaps();
    }

    private void initDaoMaps(){
        daoMaps = new HashMap<String, Dao>();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        Log.i(DataHelper.class.getName(), "onCreate！");
        // Creation errors are logged and swallowed, so opening continues and later queries on a
        // missing table fail instead.
        try {
            TableUtils.createTableIfNotExists(connectionSource, MomentLocalData.class);
            TableUtils.createTableIfNotExists(connectionSource, MessageLocalData.class);
            TableUtils.createTableIfNotExists(connectionSource, ChatLocalData.class);

            Log.i(DataHelper.class.getName(), "创建数据库成功！");
        } catch (Exception e) {
            Log.i(DataHelper.class.getName(), "创建数据库失败！", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {
            // The true flag ignores drop errors such as a missing table, so any older version ends
            // up rebuilt from the current models; no rows are migrated.
            TableUtils.dropTable(connectionSource, MomentLocalData.class, true);
            TableUtils.dropTable(connectionSource, MessageLocalData.class, true);
            TableUtils.dropTable(connectionSource, ChatLocalData.class, true);
            onCreate(database, connectionSource);

            Log.e(DataHelper.class.getName(), "更新数据库成功");
        } catch (SQLException e) {
            Log.e(DataHelper.class.getName(), "更新数据库失败", e);
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
        // Cleared after the connection closes so the next getter call builds fresh DAOs rather
        // than reusing ones tied to the closed source.
        daoMaps.clear();
    }

    public Dao<MomentLocalData, Integer> getMomentDao() {
        Dao<MomentLocalData, Integer> dao = daoMaps.get("MomentDao");

        if (dao == null) {
            try {
                dao = getDao(MomentLocalData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If getDao threw, null is stored and returned; the next call finds null again and
            // retries.
            daoMaps.put("MomentDao", dao);
        }

        return dao;
    }

    public Dao<MessageLocalData, String> getMessageDao() {
        Dao<MessageLocalData, String> dao = daoMaps.get("MessageDao");

        if (dao == null) {
            try {
                dao = getDao(MessageLocalData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            daoMaps.put("MessageDao", dao);
        }

        return dao;
    }

    public Dao<ChatLocalData, String> getChatDao() {
        Dao<ChatLocalData, String> dao = daoMaps.get("ChatDao");

        if (dao == null) {
            try {
                dao = getDao(ChatLocalData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            daoMaps.put("ChatDao", dao);
        }

        return dao;
    }

}
