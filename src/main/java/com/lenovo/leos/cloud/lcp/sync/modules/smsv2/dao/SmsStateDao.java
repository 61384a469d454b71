/*
 * Declares storage for cached SMS state records: saving and clearing them, deleting by a where
 * clause, mapping message uid to type, and listing distinct thread ids.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsState;

import java.util.HashMap;
import java.util.List;

public interface SmsStateDao {

    /**
     * 清除全部短信状态缓存
     */
    void clearAll();

    /**
     * 获取短信uid与类型的映射
     */
    HashMap<String, Integer> getStateMap(String where);

    /**
     * 缓存SmsState
     */
    void saveStates(List<SmsState> state);

    /**
     * 清除状态
     */
    void deleteStates(String where);

    /**
     * 获取会话id,过滤重复会话
     */
    List<Integer> getThreadIds();
}
