/*
 * Base for wifi configuration stores. It provides helpers that read and parse a configuration
 * file, serialize a configuration back to text, and delete a file through the root shell.
 * Subclasses supply the metadata setters and define where saved configurations go.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wificonf;

import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConf;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConfGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.exception.ResultException;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.antlr.runtime.RecognitionException;

public abstract class WifiConfFileBase {
    
    /**
     * A missing file is logged and yields null. An unreadable file throws code 41, and a file over
     * 1048576 bytes (1 MiB) throws code 42. The stream is closed quietly whether parsing succeeds
     * or throws.
     */
    WifiConf readWifiConfFile(String filePath) throws IOException, RecognitionException, ResultException{
        WifiConf result = null;
        
        InputStream ins = null;
        File wpafile = new File(filePath);
        if (wpafile.exists()) {
            if(!wpafile.canRead()){
                LogUtil2.logInfoWithTag("WIFICONF", "wificonf cache not readable:" + filePath);
                throw new ResultException(41,
                                "wificonf cache not readable:" + filePath);                
            }
            if(wpafile.length() > 1048576L){
                LogUtil2.logInfoWithTag("WIFICONF", "wificonf cache too big :" + wpafile.length());
                throw new ResultException(42,
                        "wificonf cache too big :" + wpafile.length());                
            }
            try {
                ins = new FileInputStream(wpafile);
                result = WifiConf.fromStream(ins);
            } finally{
                IoUtil.closeQuietly(new Closeable[]{ins});
            }
        } else {
            LogUtil2.logInfoWithTag("WIFICONF", "wificonf cache not exist :" + filePath);              
        }
        return result;          
    }
    
    public abstract void setLastModify(long val);
    
    public abstract void setConfVersion(int val);
    
    public abstract void saveWifiConf(WifiConf conf) throws IOException, ResultException;
    
    /**
     * FileOutputStream truncates the file, and the text uses the platform default charset. When
     * wantLineProp is true, the line properties come first, followed by each group's toString in
     * list order. A null conf leaves the file untouched.
     */
    void writeWifiConfFile(WifiConf conf, String filePath, boolean wantLineProp) throws IOException{
        if(conf != null) {
            OutputStream outs =  new FileOutputStream(filePath);
            OutputStreamWriter outw = new OutputStreamWriter(outs);
            BufferedWriter writer = new BufferedWriter(outw);
            if(wantLineProp) { 
                writer.append(conf.lineProps2Str());
            }
            List<WifiConfGroup> groups = conf.groups();
            for (WifiConfGroup group : groups) {
                writer.append(group.toString());
            }
            writer.flush();
            writer.close();
        }        
    }

    void deleteFile(String filePath) throws IOException{
        // rm -f succeeds quietly when the file is absent. The path is appended unquoted, so it
        // must not contain spaces or shell metacharacters.
        RootUtils.getInstance().runCommand("rm -f "+ filePath);
    }
}
