/*
 * Stores one moment record per post in the local database through an ORMLite Dao keyed by integer
 * post id, and exposes a lazily created shared instance. Besides upsert, lookup and wipe, it keeps
 * a comma-separated list of ids in each record's praises_ids. hasMyPraise checks whether an id is
 * in that list. setMyPraise creates the record if it is missing, appends the id once, and saves it
 * back through createOrUpdate.
 */
package com.ralnevan.chujian.db.dao;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ralnevan.chujian.app.App;
import com.ralnevan.chujian.db.DataHelper;
import com.ralnevan.chujian.db.model.MomentLocalData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MomentDao {

    /**
     * DatabaseHelper
     */
    private DataHelper databaseHelper = null;

    private Dao<MomentLocalData, Integer> dao = null;

    private static MomentDao instance;

    /**
     * 单例模式 获取MomentDao
     */
    public static MomentDao getInstance() {
        if (instance == null) {
            instance = new MomentDao(App.instance);
        }
        return instance;
    }

    /**
     * A null Dao from the helper aborts construction with a RuntimeException, so later methods use
     * dao without null checks.
     */
    public MomentDao(Context context) {
        this.databaseHelper = getHelper(context);
        dao = this.databaseHelper.getMomentDao();
        if (dao == null) {
            throw new RuntimeException("db init failed");
        }
    }

    private DataHelper getHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, DataHelper.class);
        }
        return databaseHelper;
    }

    /**
     * 增加或修改 传入一个 model 修改或添加
     */
    public boolean createOrUpdate(MomentLocalData model) {
        boolean ret = false;
        try {
            // Upserts by the integer id; returns true only when exactly one row changed, and false
            // on any exception.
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
     * 通过动态id 获取本地
     *
     * @param id 主键
     * @return MomentLocalData
     */
    public MomentLocalData find(int id) {
        try {
            // Null when no row has this post id or when the query fails; hasMyPraise and
            // setMyPraise both treat null as no record.
            return dao.queryForId(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * 判断我是否点赞了
     *
     * @param post_id 主键
     * @param hxid 环信 id
	 * @return true 代表已经点赞，false 代表未点赞或者点赞错误
	 */
    public boolean hasMyPraise(int post_id, String hxid) {
        // An empty hxid can never be in the list, so it is rejected before any query runs.
        if (TextUtils.isEmpty(hxid)) return false;

		MomentLocalData m = find(post_id);
		if (m == null) return false;

		String praises = m.getPraises_ids();
		if (TextUtils.isEmpty(praises)) return false;

        boolean isMyPraised = false;
        try {
            // Matches whole elements only: with praises 7,12 the id 1 is not found even though it
            // appears inside 12.
            isMyPraised = Arrays.asList(praises.split(",")).contains(hxid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMyPraised;
    }
    
	/**
	 * 设置我点赞了
     *
     * @param post_id 主键
     * @param hxid 环信 id
	 * @return true 代表本次点赞已保存，false 代表已点赞过或者保存失败
	 */
    public boolean setMyPraise(int post_id, String hxid) {
        try {
            if (TextUtils.isEmpty(hxid)) return false;

            MomentLocalData m = find(post_id);
            // 本地没有记录时先创建
            if (m == null) {
                // A missing record is first saved with only its post id, so the later
                // createOrUpdate updates an existing row; if this first save fails, the method
                // returns false.
                m = new MomentLocalData(post_id);
                if (!createOrUpdate(m)) {
                    return false;
                }
            }

            List<String> praises = new ArrayList<>();
            String ss = m.getPraises_ids();

            boolean isMyPraised = false;
            if (!TextUtils.isEmpty(ss)) {
                Collections.addAll(praises, ss.split(","));
            }
            // With praises a,b and hxid c the list becomes a,b,c; when hxid is already present the
            // method skips the write and returns false.
            isMyPraised = praises.contains(hxid);

            // 判断是否已经点过赞
            if (!isMyPraised) {
                praises.add(hxid);
                StringBuilder sb = new StringBuilder();
                for (String x : praises) {
                    sb.append(x).append(",");
                }
                // Each id is followed by a comma and the last one is cut off, so the saved value
                // has no trailing comma; the list cannot be empty here because hxid was just
                // added.
                m.setPraises_ids(sb.substring(0, sb.length() - 1));
                return createOrUpdate(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 清除所有信息
     */
    public void clean() {
        // Without a where clause the builder deletes every moment row.
        DeleteBuilder<MomentLocalData, Integer> deleteBuilder = dao.deleteBuilder();
        try {
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
