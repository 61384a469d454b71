/*
 * Manages a companion app bundled in the assets. It checks whether that package is installed,
 * copies the bundled APK to the files directory, and hands the copy to the installer proxy.
 * DeputyServiceConnection turns Android's asynchronous service binding into blocking calls.
 * bindDeputyService marks the connection as bound, onServiceConnected stores the remote interface
 * and opens a condition variable, and each accessor waits on that variable before calling the
 * remote settings. A disconnect clears the interface and closes the variable, so later calls
 * return defaults.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wificonf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.settings.LcpSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class DeputyInstaller {

    public static void copyAssetToFile(String assetName, String filePath) {

        Context context = ContextUtil.getContext();
        AssetManager assetMgr = context.getAssets();
        File file = new File(filePath);

        InputStream in = null;
        RandomAccessFile out = null;
        try {
            // Opening with "rw" and then setLength(0) truncates any earlier copy, so a shorter
            // asset leaves no trailing bytes.
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            in = assetMgr.open(assetName);
            
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();            
        
        } catch (Exception  e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Copies again on each call while the package is absent, overwriting the cached APK; the
     * install outcome is not checked here.
     */
    public static void installDeputyIfAbsent() {
        if(!isDeputyInstalled()) {
            File privDir = ContextUtil.getContext().getFilesDir();
            String cachePath = privDir.getAbsolutePath() + "/lcpdeputy.apk"; 
            copyAssetToFile("lcpdeputy.apk", cachePath);
            AppInstallerProxy installProxy = new AppInstallerProxy();
            
            File deputyApk = new File(cachePath);
            installProxy.install(ContextUtil.getContext(), deputyApk ); 
        }
    }
    
    public static boolean isDeputyInstalled() {
        PackageManager packageManager = ContextUtil.getContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        boolean result = false;
        try {
            // A NameNotFoundException means the package is not installed and yields false.
            applicationInfo = packageManager.getApplicationInfo("com.lenovo.leos.cloud.deputy", 0);
            if(applicationInfo != null) {
                result = true;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }
    
    static class DeputyServiceConnection implements ServiceConnection {
        
        /**
         * Written by the connection callbacks and read by the accessors on the calling thread.
         */
        LcpSettings settings = null;
        boolean bound = false;        
        /**
         * Starts closed; it opens on connect and closes again on disconnect.
         */
        ConditionVariable connected = new ConditionVariable();
        
        public static DeputyServiceConnection bindDeputyService() {
            DeputyServiceConnection conn = new DeputyServiceConnection();
            Intent intent = new Intent();
            intent.setClassName("com.lenovo.leos.cloud.deputy",
                    "com.lenovo.leos.cloud.deputy.setting.SettingService");
            intent.setAction("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
            
            // A true result means the bind was requested, not that the service is connected.
            // onServiceConnected arrives later on the main thread, so accessors must run off that
            // thread or their wait will time out.
            if(ContextUtil.getContext().bindService(intent, conn,
                    Context.BIND_AUTO_CREATE)) {
                LogUtil2.logInfoWithTag("WIFICONF",
                        " LCPSettings service bind success, waiting for connect");
               conn.bound = true;
            } else {
                LogUtil2.logInfoWithTag("WIFICONF",
                        " LCPSettings service bind failed");
                // The null return is how DeputyBridge.bind() learns that the bind failed.
                conn= null;
            }
            return conn;
        }  
        
        public void unbindDeputyService() {
            // bound and settings are left as they are.
            ContextUtil.getContext().unbindService(this);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            settings = LcpSettings.Stub.asInterface(binder);
            LogUtil2.logInfoWithTag("WIFICONF",
                    "Connect to ILcpSettings service");
            synchronized (connected) {
                // Releases every thread waiting in waitForConnection and lets later waits pass at
                // once.
                connected.open();
            }        
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            settings = null;
            bound = false;
            synchronized (connected) {
                connected.close();
            }                  
        }
        
        // waits up to 5 seconds for the bound service to connect
        boolean waitForConnection() {
            boolean result = false;            
            // Returns false at once if the service was never bound, has disconnected, or has
            // already timed out. A timeout clears bound, so later calls do not wait again.
            if (bound) {
                if (connected.block(5000)) {
                    // settings can be null here if a disconnect happened between the open and this
                    // check.
                    if (settings != null) {
                        result = true;
                    }
                } else {
                    bound = false;
                    LogUtil2.logInfoWithTag("WIFICONF",
                            "5 sec later, binded ILcpSettings service still NOT be connected.  ");
                }
            } 
            return result;
        }
        
        public boolean isEnabled() {
            if (waitForConnection()) {              
                try {
                    return settings.isSyncEnabled();
                } catch (RemoteException e) {
                    LogUtil2.logWarning(e);
                }
            }            
            return false;
        }
        
        void setEnabled(boolean enabled) {
            if (waitForConnection()) {              
                try {
                    settings.setSyncEnabled(enabled);
                } catch (RemoteException e) {
                    LogUtil2.logWarning(e);
                }
            }            
        }
       
        /**
         * Maps to the remote isWifiOnly setting; a RemoteException is caught and logged, and false
         * is returned.
         */
        public boolean isAutoEnabled() throws RemoteException {
            if (waitForConnection()) {              
                try {
                    return settings.isWifiOnly();
                } catch (RemoteException e) {
                    LogUtil2.logWarning(e);
                }
            }            
            return false;                    
        }
       
        public void setAutoEnabled(boolean enabled) throws RemoteException {
            if (waitForConnection()) {              
                try {
                    settings.setWifiOnly(enabled);
                } catch (RemoteException e) {
                    LogUtil2.logWarning(e);
                }
            }            
        }
       
    }
}
