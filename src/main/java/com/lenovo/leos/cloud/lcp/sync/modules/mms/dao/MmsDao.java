package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 彩信读取和还原
 */
public interface MmsDao {
    /**
     * 获取所有彩信
     */
    List<RequestMmsEntity> getMmsList(Context context);

    /**
     * 导出彩信实体
     * @return 返回一个zip文件名
     */
    String exportParts(Context context, int pduId) throws IOException;

    /**
     * 还原彩信
     */
    void restoreMms(Context context, RequestMmsEntity entity, File partFiles) throws IOException;

    /**
     * 判断云端彩信是否已经存在本地
     * @return 存在返回true，不存在返回false
     */
    boolean isDuplicate(Context context, RequestMmsEntity entity, List<RequestMmsEntity> localList) throws JSONException;

    /**
     * 删除彩信
     */
    void deleteMms(Context context, RequestMmsEntity entity);

    /**
     * 切换某条彩信的锁定状态
     */
    public void toggleLocked(Context context, long date, int type, String address) throws JSONException;

    /**
     * 获取彩信个数
     * @return 总量
     */
    Integer getMmsCount(Context context);
}
