/*
 * Calls the calendar cloud service through one shared HTTP machine held by a lazily created
 * singleton. Each call builds a request for its path, fetches the reply as text, and lets
 * parseResponse reject non-JSON or nonzero results. It then reads the needed fields and logs the
 * elapsed time together with the raw reply.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.api;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CountInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayUtils;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 日历云端接口调用实现类
 */
public final class CloudApiClient {

    private HttpRequestMachine httpClient;
    private static CloudApiClient instance;

    private CloudApiClient() {
        httpClient = new HttpRequestMachine();
    }

    /**
     * 获取服务器时间戳
     */
    public long fetchServerTime() throws IOException, SyncException {
        // The timer covers the request and the parsing; the elapsed time is logged only when a
        // time is returned.
        long startTime = System.currentTimeMillis();
        HttpRequest2 uriRoller = BirthdayUtils.createRequest("v2/querymodifytime");
        String respStr = httpClient.getText(uriRoller);
        JSONObject respJson = BirthdayUtils.parseResponse(respStr);
        String timeStr = respJson.optString("currenttime");
        // A missing or empty currenttime raises SyncException, while a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        if (!TextUtils.isEmpty(timeStr)) {
            long usingTime = System.currentTimeMillis() - startTime;
            LogUtil2.logMessage("调用获取服务器时间戳接口耗时" + usingTime + "毫秒，返回结果：" + respStr);
            return Long.valueOf(timeStr);
        }
        throw new SyncException("服务器返回的时间为空");
    }
    
    /**
     * 获取当前用户的日历数量信息
     */
    public CountInfo fetchCountInfo() throws IOException, SyncException {
        long startTime = System.currentTimeMillis();
        CountInfo info = new CountInfo();
        HttpRequest2 uriRoller = BirthdayUtils.createRequest("v2/countinfo");
        String respStr = httpClient.getText(uriRoller);
        JSONObject respJson = BirthdayUtils.parseResponse(respStr);
        // Missing fields read as zero through optLong and optInt rather than failing.
        info.setEventVersion(respJson.optLong("event_version"));
        info.setEventCount(respJson.optInt("event_count"));
        info.setReminderCount(respJson.optInt("reminder_count"));
        info.setBirthdayCount(respJson.optInt("birthday_count"));
        long usingTime = System.currentTimeMillis() - startTime;
        LogUtil2.logMessage("调用获取日历云端数量接口耗时" + usingTime + "毫秒，返回结果：" + respStr);
        return info;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CloudApiClient getInstance() {
        if (instance == null) {
            instance = new CloudApiClient();
        }
        return instance;
    }
}
