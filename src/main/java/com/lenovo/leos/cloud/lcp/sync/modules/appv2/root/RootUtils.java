/*
 * Process-wide singleton that decides whether root is usable and sends commands to
 * NacShellExecutor or SuperuserShell. rootState is null until tryRoot has run off the main thread,
 * and getShell returns null until it is true. runCommand and runCommands therefore return false
 * until root detection has succeeded. tryRoot checks for a root shell under a 10-second limit,
 * then makes sure busybox is in the files folder and executable. Callers must call isRooted on a
 * worker thread before any AppDataBackup script can run.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RootUtils {
    private static SuperuserShell superuserShell;
    private static NacShellExecutor nacShell;
    private static RootUtils instance;
    /**
     * Static and shared. Once tryRoot sets it to true or false, the shown code never resets it to
     * null.
     */
    private static Boolean rootState = null;
    private boolean rootInProgress = false;
    private boolean rootRequested = false;
    
    /**
     * Both shells are stored in static fields, so they are shared through the single instance.
     */
    private RootUtils(final Context context) {
        superuserShell = new SuperuserShell();
        nacShell = new NacShellExecutor();
        nacShell.setContext(context);
    }
    
    public static RootUtils getInstance() {
        synchronized(RootUtils.class) {
            if(instance == null) {
                instance = new RootUtils(ContextUtil.getContext().getApplicationContext());
            }
        }
        
        return instance;
    }
    
    /**
     * NacShell is preferred when it is available; SuperuserShell is the fallback.
     */
    public Shell getShell() {
        if (rootState == null || !rootState) {
            return null;
        }
        if(nacShell.isAvailable())
            return nacShell;
        else if (superuserShell.isRooted()) {
            return superuserShell;
        } else {
            return null;
        }
    }
    /**
     * True when either shell works. An exception leaves the result false.
     */
    private boolean hasRootShell() {
        boolean compatible = false;
        try {
            if(!nacShell.isAvailable()) {
                if (!superuserShell.isRooted()) {
                    return compatible;
                }
            }
            compatible = true;
        } catch (Exception e) {
            LogUtil2.logError(e);
        }
        return compatible;
    }

    /**
     * True means detection has not finished yet, whether or not it has started.
     */
    public boolean isRootRunning() {
        LogUtil2.logInfoWithTag("RootUtils", "isRootRunning:" + (rootState == null));
        return rootState == null;
    }
    
    /**
     * On the main thread this returns false without caching it, so a later call from a background
     * thread can still detect root.
     */
    public boolean isRooted() {
        boolean isRoot;

        if(rootState == null) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                // rooted should be false when run in main thread
                isRoot = false;
                LogUtil2.logInfoWithTag("RootUtils", "isRooted:isRoot=null,mainLooper!");
            } else {
                isRoot = tryRoot();
            }
        } else {
            isRoot = rootState;
        }
        return isRoot;
    }
    
    /**
     *try root, can take long time, so do nothing in the main ui thread
     *@return whether is rooted
     */
    private synchronized boolean tryRoot() {
        rootInProgress = true;
        try {
            if(rootState != null) {
                LogUtil2.logInfoWithTag("RootUtils", "tryRoot:isRoot=" + rootState);
                return rootState;
            } else {
                LogUtil2.logInfoWithTag("RootUtils", "tryRoot start:isRoot=null");
                // The check runs on its own thread so that get can give up after 10 seconds. On
                // timeout cancel(true) interrupts that thread.
                ExecutorService service = Executors.newFixedThreadPool(1);
                RootCheckTask taskThread = new RootCheckTask();
                Future<Boolean> taskFuture = service.submit(taskThread);
                try {
                    rootState = taskFuture.get(10000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    LogUtil2.logWarning(e);
                    rootState = false;
                } catch (ExecutionException e) {
                    LogUtil2.logWarning(e);
                    rootState = false;
                } catch (TimeoutException e){
                    taskFuture.cancel(true);
                    LogUtil2.logInfoWithTag("RootUtils", "tryRoot:time out!");
                    rootState = false;
                } finally {
                    service.shutdown();
                    // Makes sure rootState is never left null after an attempt, so later calls
                    // return the cached value.
                    rootState = rootState != null ? rootState : false;
                }

                if(rootState) {
                    try {
                        // checkBusybox issues chmod through runCommand, which needs getShell to
                        // return a shell; that works because rootState is already true here. Only
                        // an IOException turns root off; a failed chmod result is ignored.
                        checkBusybox(ContextUtil.getContext());
                    } catch (IOException e1) {
                        LogUtil2.logInfoWithTag("RootUtils", "tryRoot:checkIfBusyboxExists failed!");
                        rootState = false;
                    }
                }
                LogUtil2.logInfoWithTag("RootUtils", "tryRoot end:isRoot=" + rootState);
            }
        } finally {
            rootInProgress = false;
        }
        return rootState;
    }

    /**
     * When busybox is already among the app's files it is only chmodded; otherwise it is first
     * copied from the assets.
     */
    public void checkBusybox(Context mContext) throws IOException {
        String[] fileNameArray = mContext.fileList();
        for (String s : fileNameArray) {
            if (s.equals("busybox")) {
                chmodBusybox(mContext);
                return;
            }
        }
        copyBusybox(mContext);
    }
    
    private void chmodBusybox(Context mContext) throws IOException {
        String filePath = mContext.getFilesDir() + "/busybox";
        String cmd = "chmod 755 " + filePath;
        RootUtils.getInstance().runCommand(cmd);
    }
    /**
     * Copies in 1 KB chunks. On any IOException the partial file is deleted and the exception is
     * rethrown, which makes tryRoot set rootState to false.
     */
    private void copyBusybox(Context mContext) throws IOException {
        try {
            InputStream is = mContext.getAssets().open("busybox");
            FileOutputStream fos = mContext.openFileOutput("busybox", Context.MODE_PRIVATE);
            
            byte[] buffer = new byte[1024];
            int count = 0;
            try {
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
            } finally {
                IoUtil.closeQuietly(is, fos);
            }
            chmodBusybox(mContext);
        } catch (IOException e) {
            Log.w("RootUtils", e);
            String filePath = mContext.getFilesDir() + "/busybox";
            File localFile = new File(filePath);
            if (!localFile.delete()) {
                Log.d("RootUtils", "delete file fail,path:" + filePath);
                
            }
            throw e;
        }
    }
    
    /**
     * False when there is no shell, the result is null, or the exit code is non-zero.
     */
    public boolean runCommand(String command) throws IOException {
        boolean isSuc = false;
        Shell shellCommand = getShell();
        if(shellCommand != null) {
            CommandResult r = shellCommand.execute(command);
            if(r != null && r.isSuccess()) {
                isSuc = true;
            }
        }
        return isSuc;
    }
    
    public  boolean runCommands(List<String> commands) throws IOException {
        boolean isSuc = false;
        Shell shellCommand = getShell();
        if(shellCommand != null) {
            CommandResult r = shellCommand.execute(commands);
            if(r != null && r.isSuccess()) {
                isSuc = true;
            }
        }
        return isSuc;
    }
    
    /**
     * Raw Callable whose call returns a Boolean, so the Future<Boolean> in tryRoot receives it
     * unchecked.
     */
    class RootCheckTask implements Callable {
        
        @Override
        public Object call() throws Exception {
            return checkRoot();
        }
        
        public Boolean checkRoot() {
            return RootUtils.this.hasRootShell();
        }

    }
}
