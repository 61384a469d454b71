/*
 * Keeps cached SmsState records in a local database through ActiveAndroid, using a ModelDao for
 * saves, deletes and filtered queries and a direct Select for grouping thread ids. Every filtered
 * call passes the caller's clause through withDefaultWhere. Every operation catches and logs its
 * own exceptions, returning an empty or partial result instead of throwing. saveStates,
 * deleteStates and getThreadIds are synchronized on the instance; clearAll and getStateMap are
 * not.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ModelDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsStateDbDao implements SmsStateDao {

    private ModelDao<SmsState> stateStore = new ModelDao<SmsState>(SmsState.class);


    /**
     * Prefixes "1=1" so that an empty or null clause still forms a valid where, e.g. "type=2"
     * becomes "1=1 and type=2".
     */
    private String withDefaultWhere(String where) {

        String queryWhere = "1=1";
        if (!TextUtils.isEmpty(where)) {
            queryWhere = queryWhere + " and " + where;
        }

        return queryWhere;
    }

    /**
     * 缓存SmsState
     */
    @Override
    public synchronized void saveStates(List<SmsState> stateList) {
        try {
            stateStore.saveAll(stateList);
        } catch (Exception e) {
            LogUtil2.logError(e);
        }
    }

    /**
     * 清除全部短信状态缓存
     */
    @Override
    public void clearAll() {
        try {
            stateStore.deleteAll();
        } catch (Exception e) {
            LogUtil2.logError(e);
        }
    }

    /**
     * 获取短信uid与类型的映射
     */
    @Override
    public HashMap<String, Integer> getStateMap(String where) {
        HashMap<String, Integer> smsUids = new HashMap<String, Integer>();

        try {
            String queryWhere = withDefaultWhere(where);
            List<SmsState> list = stateStore.query(queryWhere, null);
            if (list != null) {
                for (SmsState smsStateModel : list) {

                    // Records with an empty uid are skipped, and when two records share a uid, the
                    // later one in the query result wins.
                    if (!TextUtils.isEmpty(smsStateModel.smsUid)) {
                        smsUids.put(smsStateModel.smsUid, smsStateModel.type);
                    }

                }
            }
        } catch (Exception e) {
            LogUtil2.logError(e);
        }

        return smsUids;
    }

    /**
     * 清除状态
     */
    @Override
    public synchronized void deleteStates(String where) {
        try {
            String queryWhere = withDefaultWhere(where);

            stateStore.delete(queryWhere, null);
        } catch (Exception e) {
            LogUtil2.logError(e);
        }
    }

    /**
     * 获取会话id,过滤重复会话
     */
    @Override
    public synchronized List<Integer> getThreadIds() {

        List<Integer> threadIds = new ArrayList<Integer>();
        try {
            String queryWhere = withDefaultWhere("");

            // Grouping by thread_id yields one row per distinct thread id; the having condition
            // count >= 1 holds for every group.
            List<SmsState> modelList =
                    new Select().from(SmsState.class).where(queryWhere).groupBy("thread_id").having("count(thread_id)>=1").execute();

            if (modelList != null) {
                for (SmsState smsStateModel : modelList) {

                    threadIds.add(smsStateModel.threadId);

                }
            }
        } catch (Exception e) {
            LogUtil2.logError(e);
        }

        return threadIds;
    }
}
