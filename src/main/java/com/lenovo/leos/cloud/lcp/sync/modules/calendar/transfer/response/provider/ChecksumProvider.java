/*
 * Contract for building the checksum payload sent at the start of a sync; EventChecksumProvider
 * implements it for calendar events, and the two-argument form can extend a payload passed in.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.ChecksumPayload;

import org.json.JSONException;

public interface ChecksumProvider {

    /**
     * 构建初始的回应校检码包.
     *
     * @param stepProgressListener 步骤进度监听器.
     */
    ChecksumPayload buildChecksum(ProgressListener2 stepProgressListener) throws JSONException;

    /**
     * 构建校验码的回应包.
     *
     * @param stepProgressListener 步骤进度监听器.
     * @param checksum 原添加校验码包, 允许为{@code null}.
     */
    ChecksumPayload buildChecksum(ProgressListener2 stepProgressListener, ChecksumPayload checksum) throws JSONException;
}
