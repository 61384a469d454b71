/*
 * Syncs the wifi configuration with a cloud profile store under one fixed key and group, using a
 * file in the app's files directory as the local staging copy. On download, loadWifiConf deletes
 * the staged file, and queryBackupInfo fetches and caches the newest backup record along with its
 * last-modify and version metadata. downloadConf then writes the attachment to the staged file,
 * and the base class parses it. On upload, callers set lastModify and confVersion, and
 * saveWifiConf writes the groups to the staged file. uploadConf then sends that file with both
 * values as metadata, and nonzero result codes become ResultException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wificonf;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.b.stream.DataSource;
import com.lenovo.leos.cloud.lcp.b.stream.EmptyDataSource;
import com.lenovo.leos.cloud.lcp.b.stream.FileDataSource;
import com.lenovo.leos.cloud.lcp.b.stream.MetaInfo;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConf;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesBackupInfo;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileQueryAPI;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.exception.ResultException;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.File;
import java.io.IOException;

import org.antlr.runtime.RecognitionException;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudWifiConfSync extends WifiConfFileBase {
    /**
     * Computed on first use from the app's files directory and reused afterwards.
     */
    static String filePath = null;
    public static String getLocalConfPath() {
        if (filePath == null) {
            File privDir = ContextUtil.getContext().getFilesDir();
            filePath = privDir.getAbsolutePath() + "/wpa_supplicant.cloud"; 
        }
        return filePath;
    }
    
    /**
     * Keeps only the final code taken from the "result" entry of onFinish's bundle; the progress
     * callbacks do nothing.
     */
    public static class SyncProgressListener implements SyncListener {
        int resultCode;
        @Override
        public void onStart(Bundle bundle) {
        }
        
        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            onSubProgress(current, total, bundle);           
        }
        
        @Override
        public void onSubProgress(long progress, long max, Bundle bundle) {  
        
        }
        
        @Override
        public void onFinish(Bundle bundle) {
            int result = bundle.getInt("result");
            this.resultCode = result;
        }
    }
    
    /**
     * An inner class that reads the enclosing backupInfo, so it must be built after that record is
     * set. Its JSON keys are the ones buildMetaInfo writes.
     */
    class WifiMetaJson {
        JSONObject meta;
        public WifiMetaJson() {
            try {
                meta = new JSONObject(backupInfo.getDataValue());
            } catch (JSONException e) {
                LogUtil2.logWarning(e);
            }
        }
        
        /**
         * A missing or non-numeric key is logged and yields 0.
         */
        public long getConfLastModify() {
            long val = 0;
            try {
                val = meta.getLong("confMetaLastModify");                
            } catch (JSONException e) {
                LogUtil2.logWarning(e);
            }
            return val;
        }
        
        public int getConfVersion() {
            int val = 0;
            try {
                val = meta.getInt("confMetaVersion");                
            } catch (JSONException e) {
                LogUtil2.logWarning(e);
            }
            return val;
        }
    }
    
    ProfilesBackupInfo backupInfo = null;
    /**
     * Synchronized so concurrent callers share one query. Once a record is found it is never
     * fetched again; while the cloud has no backup, every call queries again. A successful fetch
     * overwrites lastModify and confVersion, replacing values given to the setters before the
     * first query.
     */
    synchronized ProfilesBackupInfo queryBackupInfo() throws ResultException {
        if(backupInfo == null) {
            ProfilesFileQueryAPI queryAPI = ProfilesFileQueryAPI.getInstance(ContextUtil.getContext());
            backupInfo = queryAPI.queryLatestProfile("LeSyWifiKey", "LeSyWifiGroup");
            int resultcode = queryAPI.getLastError();            
            if(resultcode != 0) {
                throw new ResultException(resultcode, "get lastmeta error , result code="+resultcode);   
            }
            if(resultcode == 0 && backupInfo != null) {
                WifiMetaJson metaJson = new WifiMetaJson();
                lastModify = metaJson.getConfLastModify();
                confVersion = metaJson.getConfVersion();
            }
        }
        return backupInfo;
    }
    
    long lastModify = 0;
    int confVersion = 0;
    public long getLastModify() throws ResultException {
        queryBackupInfo();
        return lastModify;
    }

    public int getConfVersion() throws ResultException {
        queryBackupInfo();
        return confVersion;
    }
    

    public WifiConf loadWifiConf() throws IOException, RecognitionException, ResultException {
        WifiConf result = null;
        // Deleted through the root shell so that the file parsed below can come only from this
        // download.
        deleteFile(getLocalConfPath());
        int code = downloadConf();
        // Code 0 means the download succeeded. With no backup, downloadConf returns 8 and this
        // method returns null; a failed download has already thrown.
        if(code == 0) {
            result = readWifiConfFile(getLocalConfPath());
        }
        
        return result;
    }    
    
    int downloadConf() throws ResultException{
        // returned unchanged when the cloud holds no backup
        int result = 8;
        ProfilesBackupInfo meta = queryBackupInfo();
        if(meta != null) {
            ProfilesFileAPIImpl<DataSource<MetaInfo>> syncAPI = ProfilesFileAPIImpl.getInstance(ContextUtil.getContext());
            // Timeout of 20000 ms, that is, 20 seconds.
            syncAPI.setDefaulTimeout(20000);
            SyncProgressListener downEve = new SyncProgressListener();

            // The attachment is written directly to the staging path. Success is judged by the
            // returned code, not by the listener's recorded result.
            result = syncAPI.download2File(meta.getAttachment(), meta.getSize(), getLocalConfPath(),
                    downEve, null); 
    
            if(result != 0) {
                LogUtil2.logInfoWithTag("WIFICONF", "download wifi conf from cloud resultcode:"
                            + result);
                throw new ResultException(result,
                                "download wifi conf from cloud resultcode:" + result);
            }               
        }
        return result;
    }

    @Override
    public void setLastModify(long val) {
        this.lastModify = val;
    }

    @Override
    public void setConfVersion(int val) {
        this.confVersion = val;
    }

    @Override
    public void saveWifiConf(WifiConf conf) throws IOException, ResultException {
        if(conf != null) {
            // Passing false omits the line properties, so only the groups are written before the
            // upload.
            writeWifiConfFile(conf, getLocalConfPath(), false);
            this.uploadConf();
        }
    }
    
    void uploadConf() throws ResultException {
        SyncProgressListener upEve = new SyncProgressListener();
        ProfilesFileAPIImpl<DataSource<MetaInfo>> syncAPI = ProfilesFileAPIImpl.getInstance(ContextUtil.getContext());
        syncAPI.setDefaulTimeout(20000);
        ProfilesMetaInfo metaInfo = this.buildMetaInfo();
        
        // This empty source is replaced only when the staged file exists; without the file,
        // nothing is uploaded and no error is raised.
        DataSource<MetaInfo> entity = new EmptyDataSource<MetaInfo>(metaInfo);
        File uploadFile = new File(getLocalConfPath());
        if (uploadFile.exists()) {
            entity = new FileDataSource<MetaInfo>(uploadFile, metaInfo);
            int result = syncAPI.upload(upEve, (Entity) entity);
            if (result != 0) {
                LogUtil2.logInfoWithTag("WIFICONF", "upload wifi conf failed:" + result);
                throw new ResultException(result, "uploadCache2Cloud failed with code:" + result);
            }
        } 
    } 
    
    /**
     * The two metadata entries are what WifiMetaJson reads back on a later queryBackupInfo.
     */
    ProfilesMetaInfo buildMetaInfo() {
        ProfilesMetaInfo metaInfo = new ProfilesMetaInfo("LeSyWifiKey");
        metaInfo.setCategory("LeSyWifiGroup");
        metaInfo.set("confMetaLastModify", this.lastModify);
        metaInfo.set("confMetaVersion", this.confVersion);        
        return metaInfo;
    }
}
