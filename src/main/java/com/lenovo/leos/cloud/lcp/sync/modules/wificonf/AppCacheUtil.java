/*
 * Shared helpers for the wifi configuration sync. They provide a cached package name, a timestamp
 * comparison at second granularity, and a routine that sets a file's modification time with
 * root-shell fallbacks. DeputyBridge keeps one static service connection: bind() creates it and
 * every other method reads it. Until bind() succeeds, the queries return false and the setters do
 * nothing. WifiConfPrefs stores ints and longs in a SharedPreferences file. Both the file name and
 * every key are prefixed with the package name, and any failure is caught and logged rather than
 * thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wificonf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppCacheUtil {
    /**
     * Cached only once a non-empty name is obtained; while ContextUtil has no context it stays
     * null, so each later call tries again.
     */
    static String packageName = null;

    public static String getPackageName() {
        // isEmpty covers both null and "", so the lookup repeats until a real name has been
        // stored.
        if (TextUtils.isEmpty(packageName)) {
            Context context = ContextUtil.getContext();
            if (context != null) {
                packageName = context.getPackageName();
            }
        }
        return packageName;
    }
    
    // compares two millisecond timestamps by seconds; differences of up to 3 seconds count as equal
    public static int compareSeconds(long ts1, long ts2) {
        // Integer division drops the milliseconds before comparing. Example: ts1=10500 and
        // ts2=6200 give seconds 10 and 6, diff 4, result 1; with ts2=7900 the diff is 3 and the
        // result is 0.
        long sec1 = ts1/1000;
        long sec2 = ts2/1000;
        int comp = 0;
        long diff = sec1 - sec2;
        if (-3 <= diff && diff <= 3) {
            comp = 0;            
        } else if (diff < -3) {
            comp = -1;
        } else if (diff > 3) {
            comp = 1; 
        }
        return comp;
    }
    
    // falls back to the root shell's touch when setLastModified does not take effect
    public static void setFileTime(String parent, long timestamp) {

        File cache = new File(parent);
        if (cache.exists()) {
            
            boolean setReady = false;
            // A true return is not taken on its own: the time is read back and must match within
            // the 3-second tolerance, otherwise the shell fallbacks run.
            if (cache.setLastModified(timestamp)) {
                //verify result
                long time2 = cache.lastModified();
                if (compareSeconds(timestamp, time2) == 0) {
                    setReady = true;
                }
            }
            if (!setReady) {
                Date d = new Date(timestamp);
                // The pattern follows the touch -t layout of year, month, day, hour, minute and
                // then .seconds. It uses the default time zone, and Locale.US keeps the digits
                // ASCII.
                CharSequence cs = new SimpleDateFormat("yyyyMMddHHmm.ss", Locale.US).format(d);
                String dstr = cs.toString();
                try {
                    // An IOException is only printed; success is judged below by reading
                    // lastModified again, not by the command's outcome.
                    RootUtils.getInstance().runCommand("touch  -t " + dstr + "  " + parent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                long time2 = cache.lastModified();
                if (compareSeconds(timestamp, time2) == 0) {
                    setReady = true;
                }
            } 
            if (!setReady) {
                try {
                    // The last attempt passes epoch seconds instead of the formatted stamp, and
                    // its effect is not checked.
                    RootUtils.getInstance().runCommand("touch  -t " + timestamp/1000 + "  " + parent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    //bridge to the settings service of the deputy app
    public static class DeputyBridge {
        /**
         * Shared by every static method below. If bindDeputyService throws, the previous value is
         * kept and bind() reports on that one; a failed bind stores null.
         */
        static DeputyInstaller.DeputyServiceConnection connection = null;
        public static boolean bind() {
            try {
                connection = DeputyInstaller.DeputyServiceConnection.bindDeputyService();               
            } catch (Exception e) {
                LogUtil2.logWarning(e);
            }
            return (connection != null );
        }
        
        /**
         * Does nothing when no connection was ever obtained.
         */
        public static void unbind(){
            if(connection != null) {
                connection.unbindDeputyService();
            }
        }
        
        /**
         * Blocks for as long as the connection's wait takes; any exception is logged and reported
         * as false.
         */
        public static boolean isEnabled(){
            if(connection != null) {
                try {
                    return connection.isEnabled();
                } catch (Exception e) {
                    LogUtil2.logWarning(e);
                }
            }
            return false; 
        }
        
        public static void setEnabled(boolean enabled){
            if(connection != null) {
                try {
                    connection.setEnabled( enabled);
                } catch (Exception e) {
                    LogUtil2.logWarning(e);
                }
            }
        }
        
        /**
         * Works without a bound connection.
         */
        public static void installDeputy() {
            DeputyInstaller.installDeputyIfAbsent();
        }
        
        /**
         * Any exception from the connection, including a declared RemoteException, is logged and
         * reported as false.
         */
        public static boolean isAutoEnabled(){
            if(connection != null) {
                try {
                    return connection.isAutoEnabled();
                } catch (Exception e) {
                    LogUtil2.logWarning(e);
                }
            }
            return false;
        }
        
        public static void setAutoEnabled(boolean enabled){
            if(connection != null) {
                try {
                    connection.setAutoEnabled( enabled);
                } catch (Exception e) {
                    LogUtil2.logWarning(e);
                }
            }
        }
    }
    
    /**
     * Typed read and write helpers for two sync values, persisted in app preferences under
     * package-prefixed keys.
     */
    public static class WifiConfPrefs {
        public static long getPersistedTimeStamp() {
            // Returns 0 when the value was never stored or the read fails.
            return getLong( "persistedTimeStamp", 0);        
        }
        public static void setPersistedTimeStamp(long val) {
             putLong("persistedTimeStamp", val);        
        }
        
        public static int getConfVersion() {
            return getInt( "confVersion", 0);        
        }
        public static void setConfVersion(int val) {
             putInt("confVersion", val);        
        }        
        
        /**
         * The file name is the package name plus ".wifi_preference", opened in mode 0, which is
         * private to the app. A null context throws here, and the callers' catch blocks absorb it.
         */
        static SharedPreferences getPrefs() throws PackageManager.NameNotFoundException {
            Context currentAppContext = ContextUtil.getContext();
            String prefName = AppCacheUtil.getPackageName() + ".wifi_preference";
            return currentAppContext.getSharedPreferences(prefName, 0);        
        }
        
        static void putInt(String name, int val) {
            try {
                // Example: the name "confVersion" becomes the key "<package>.confVersion".
                String key = AppCacheUtil.getPackageName() + "." + name;
                SharedPreferences.Editor edit = getPrefs().edit();
                edit.putInt(key, val);
                // commit writes synchronously; its boolean result is ignored.
                edit.commit();  
            } catch (Exception e1) {
                LogUtil2.logTagged("WIFICONF",
                        "Unexcepted Exception in method save int:" + name);
            }
        }
        
        static int getInt(String name, int defVal) {
            int retVal = defVal;
            try {
                String key = AppCacheUtil.getPackageName() + "." + name;
                // If the key holds a value of another type, the exception is caught and defVal is
                // returned.
                retVal = getPrefs().getInt(key, defVal);  
            } catch (Exception e1) {
                LogUtil2.logTagged("WIFICONF",
                        "Unexcepted Exception in method readint:" + name);
            }
            return retVal; 
        }
        
        static void putLong(String name, long val) {
            try {
                String key = AppCacheUtil.getPackageName() + "." + name;
                SharedPreferences.Editor edit = getPrefs().edit();
                edit.putLong(key, val);
                edit.commit();  
            } catch (Exception e1) {
                LogUtil2.logTagged("WIFICONF",
                        "Unexcepted Exception in method save int:" + name);
            }
        }
        
        static long getLong(String name, long defVal) {
            long retVal = defVal;
            try {
                String key = AppCacheUtil.getPackageName() + "." + name;
                // Like getInt, any failure, including a stored non-long value, falls back to
                // defVal.
                retVal = getPrefs().getLong(key, defVal);  
            } catch (Exception e1) {
                LogUtil2.logTagged("WIFICONF",
                        "Unexcepted Exception in method readint:" + name);
            }
            return retVal; 
        }
        
    }
}
