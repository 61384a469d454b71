/*
 * Builds root shell scripts that pack an app's private data and external-storage folders into a
 * per-package tar.gz, and that unpack such an archive back into place. RootUtils then runs these
 * scripts through whichever root shell it picks. The constructor derives an apps folder and a
 * backup folder from the given storage root and creates them. The getters only compose file paths
 * inside those folders. Backup writes inner tars into a per-thread subfolder, bundles them into
 * packageName-tmp.tar, gzips it and renames it to packageName.tar.gz. Restore works in backupDir
 * and expects packageName.tar.gz there. Every name or path put into a command goes through
 * shellQuote, so it stays a single shell word.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppDataBackup {
    /**
     * Read from ContextUtil when the object is created; getFilesDir in the constructor needs it
     * non-null.
     */
    Context context = ContextUtil.getContext();
	/**
	 * Points at the busybox binary that RootUtils.checkBusybox copies into the files directory and
	 * makes executable; every generated command calls it, so that step must have succeeded first.
	 */
	String busyboxPath;
	String appsDir;
    String backupDir;
    
    /**
     * path is a storage root, e.g. "/mnt/x" gives backupDir "/mnt/x/LesyncDownload/appdata/". Both
     * folders end with a separator, so the getters can append file names directly.
     */
    public  AppDataBackup(String path) {
        assert(context != null);
        busyboxPath = context.getFilesDir().getAbsolutePath() + "/busybox";
        appsDir =  path + File.separator + "data/com.lenovo.leos.cloud.sync/apps" + File.separator;
        backupDir =  path + File.separator + "LesyncDownload/appdata/";
        LogUtil2.logInfo("getBiggestStorageRootPath :" + backupDir);
        createDirs();
    }

    /**
     * mkdirs results are not checked here; a folder that cannot be created only shows up later,
     * when a shell command cannot cd into it or write to it.
     */
    private synchronized void createDirs() {
        File storeDirectory = new File(appsDir);
        if(!storeDirectory.exists()) {
            storeDirectory.mkdirs();
        }
        File backupStoreDirectory = new File(backupDir);
        if(!backupStoreDirectory.exists()) {
            backupStoreDirectory.mkdirs();
        }
    }
    
    /**
     * Resolves the bundled archive directly inside backupDir, e.g. package "a.b" gives backupDir +
     * "a.b.tar.gz", which is the file restoreApp unpacks.
     */
    public synchronized File getTarFile(String packageName) {
        String filePath = backupDir + packageName + ".tar.gz";
        return new File(filePath);
    }
    
    public synchronized File getApkFile(String packageName) {
        String filePath = appsDir + packageName + ".apk";
        return new File(filePath);
    }
    
    /**
     * Uses threadId as a subfolder of backupDir, the same layout getThreadDir gives backupApp. A
     * single mkdir is enough because the constructor already created backupDir.
     */
    public synchronized File getThreadTarFile(String packageName, String threadId) {
        String filePath = packageName + ".tar.gz";
        File threadDir = new File(backupDir, String.valueOf(threadId));
        if(!threadDir.exists()) {
            threadDir.mkdir();
        }
        File f = new File(threadDir, filePath);
        return f;
    }
    
    /**
     * Encodes data size and version in the name, e.g. package "a.b" with size 2048 and version 7
     * gives "a.b.size2048.version7.tar.gz".
     */
    public synchronized File getArchiveFile(AppInfo appInfo) {
        String filePath = backupDir + appInfo.getPackageName() + ".size" + appInfo.getAppDataSize() + ".version" + appInfo.getVersionCode() + ".tar.gz";
        return new File(filePath);
    }
    
    /**
     * gzip -d replaces packageName.tar.gz with packageName.tar. The copy made beforehand is then
     * moved back to the .tar.gz name, so the compressed archive is still there after the plain tar
     * has been extracted.
     */
    private List<String> buildRestoreCommands(String packageName, int uid) {
        List<String> cmds = new ArrayList<>();
        cmds.add("cd " + shellQuote(backupDir));
        cmds.add(busyboxPath + " cp " + shellQuote(packageName + ".tar.gz") + " " + shellQuote(packageName + "-tmp.tar.gz"));
        cmds.add(busyboxPath + " gzip -d " + shellQuote(packageName + ".tar.gz"));
        cmds.add(busyboxPath + " mv " + shellQuote(packageName + "-tmp.tar.gz") + " " + shellQuote(packageName + ".tar.gz") + " ");

        cmds.addAll(buildExtractCommands(packageName, uid));
        return cmds;
    }

    /**
     * Extracting the outer packageName.tar into the current folder yields the .internal.tar,
     * .external.tar and dataDir tars, which the following lines unpack relative to their roots.
     * The p flag keeps the stored permissions for the private data.
     */
    private List<String> buildExtractCommands(String packageName, int uid) {
        String internalRoot = android.os.Environment.getDataDirectory().getAbsolutePath();
        String internalDataPath = internalRoot + "/data/" + packageName;
        String externalRoot = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        List<String> cmds = new ArrayList<>();
        cmds.add(busyboxPath + " tar xpf " + shellQuote(packageName + ".tar"));
        cmds.add(busyboxPath + " tar xf " + shellQuote(packageName + ".external.tar") + " -C " + shellQuote(externalRoot + "/"));
        cmds.add(busyboxPath + " tar xpf " + shellQuote(packageName + ".internal.tar") + " -C " + shellQuote(internalRoot + "/"));

        addExtractDataDirCommands(cmds, packageName);

        // The *.tar glob does not match names ending in .tar.gz, so only the outer and inner tars
        // are removed and the archive stays in backupDir.
        cmds.add(busyboxPath + " rm -f *.tar");//delete
        // Within the app's data folder, chown gives every restored file to uid.uid, the app's own
        // user. lib and cache are then handed back to system, matching their exclusion during
        // backup.
        cmds.add("cd " + shellQuote(internalDataPath));
        cmds.add(busyboxPath + " chown -R " + uid + "." + uid + " .");
        cmds.add(busyboxPath + " chown system.system lib lib/* cache");
        // The final "id" always prints something into the output file, and NacShellExecutor
        // reports failure when the collected output is empty.
        cmds.add("id");
        return cmds;
    }

    /**
     * The externalDataDir tar goes to the removable SD path, or to primary external storage when
     * there is none. The internalDataDir tar always goes to primary external storage. This mirrors
     * where addDataDirCommands created them.
     */
    private void addExtractDataDirCommands(List<String> cmds, String packageName) {
        String externalPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        String externalSdPath = ExternalStorage.getExternalSdPath();
        if (TextUtils.isEmpty(externalSdPath)) {
            externalSdPath = externalPath;
        }
        if (!TextUtils.isEmpty(externalSdPath)) {
            cmds.add(busyboxPath + " tar xf " + shellQuote(packageName + ".externalDataDir.tar") + "  -C " + shellQuote(externalSdPath + "/"));
        }
        if (!TextUtils.isEmpty(externalPath)) {
            cmds.add(busyboxPath + " tar xf " + shellQuote(packageName + ".internalDataDir.tar") + "  -C " + shellQuote(externalPath + "/"));
        }
    }

    /**
     * Order matters: the dataDir tars are written into the thread folder first, then the private
     * data tar, then the optional external tar. The bundling step then names all of them by file
     * name from inside that folder.
     */
    private List<String> buildBackupCommands(LocalAppInfo appItem, String threadId) {
        List<String> cmds = new ArrayList<>();
        addDataDirCommands(appItem, cmds, threadId);

        String packageName = appItem.getPackageName();
        String internalRoot = android.os.Environment.getDataDirectory().getAbsolutePath();
        String externalRoot = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        // Relative paths make the archive entries relative to the root that was cd'd into, which
        // lets restore extract them with -C pointing at the same root.
        String internalDataPath = "data/" + packageName;
        String externalDataPath = "Android/data/" + packageName;

        // A null threadId makes this backupDir itself, so the bundle then lands where getTarFile
        // and restore look for it.
        File threadDir = getThreadDir(threadId);

        //tar internal files
        cmds.add("cd " + shellQuote(internalRoot));
        cmds.add(busyboxPath + " tar cpf " + shellQuote(threadDir.getAbsolutePath() + "/" + packageName + ".internal.tar") + " --exclude " + shellQuote(internalDataPath + "/lib") + " --exclude " + shellQuote(internalDataPath + "/cache") + " " + shellQuote(internalDataPath));

        String dataDirCmd = shellQuote(packageName + ".externalDataDir.tar") + " " + shellQuote(packageName + ".internalDataDir.tar") + " ";

        //tar external files
        File externalDataFile = new File(externalRoot + "/" + externalDataPath);
        if(externalDataFile.exists()) {
            cmds.add("cd " + shellQuote(externalRoot));
            cmds.add(busyboxPath + " tar cpf " + shellQuote(threadDir.getAbsolutePath() + "/" + packageName + ".external.tar") + " --exclude " + shellQuote(externalDataPath + "/lib") + " --exclude " + shellQuote(externalDataPath + "/cache") + " " + shellQuote(externalDataPath));
            //tar all
            cmds.add("cd " + shellQuote(threadDir.getAbsolutePath()));
            cmds.add(busyboxPath + " tar cpf " + shellQuote(packageName + "-tmp.tar") + " " + shellQuote(packageName + ".internal.tar") + " " + shellQuote(packageName + ".external.tar") + " " + dataDirCmd);
        } else {
            //tar all
            cmds.add("cd " + shellQuote(threadDir.getAbsolutePath()));
            cmds.add(busyboxPath + " tar cpf " + shellQuote(packageName + "-tmp.tar") + " " + shellQuote(packageName + ".internal.tar") + " " + dataDirCmd);
        }

        //gzip to packageName.tar.gz
        cmds.add(busyboxPath + " gzip " + shellQuote(packageName + "-tmp.tar"));
        cmds.add(busyboxPath + " mv " + shellQuote(packageName + "-tmp.tar.gz") + " " + shellQuote(packageName + ".tar.gz"));

        cmds.add(busyboxPath + " rm -f *.tar");//delete

        cmds.add("id");
        return cmds;
    }

    /**
     * Runs only when the app item declares a dataDir, a comma-separated list of paths relative to
     * the storage roots. The second tar is skipped when the SD card path equals the primary path,
     * so the same tree is not archived twice.
     */
    private void addDataDirCommands(LocalAppInfo appItem, List<String> cmds, String threadId) {
        String dataDir = appItem.getDataDir();
        if(!TextUtils.isEmpty(dataDir)) {
            String excludeDataDir = appItem.getExcludeDataDir();
            String dataCommand = toPathArgs(dataDir);
            String excludeCommand = buildExcludeArgs(excludeDataDir);
            File threadDir = getThreadDir(threadId);

            //external sdcard path
            String externalPath = ExternalStorage.getExternalSdPath();
            if(!TextUtils.isEmpty(externalPath)) {
                cmds.add("cd " + shellQuote(externalPath));
                cmds.add(busyboxPath + " tar cpf " + shellQuote(threadDir.getAbsolutePath() + "/" + appItem.getPackageName() + ".externalDataDir.tar") + " " + dataCommand + excludeCommand);
            }
            String internalPath = ExternalStorage.getSdCardPath();
            if(!TextUtils.isEmpty(internalPath) && !internalPath.equals(externalPath)) {
                cmds.add("cd " + shellQuote(internalPath));
                cmds.add(busyboxPath + " tar cpf " + shellQuote(threadDir.getAbsolutePath() + "/" + appItem.getPackageName() + ".internalDataDir.tar") + " " + dataCommand + excludeCommand);
            }
        }
    }

    /**
     * e.g. "a,b" becomes " --exclude 'a' --exclude 'b'". The leading space lets it be appended
     * straight after the path arguments. Blank entries are not skipped here, unlike in toPathArgs.
     */
    private String buildExcludeArgs(String excludeDataDir) {
        StringBuilder command = new StringBuilder();
        if (TextUtils.isEmpty(excludeDataDir)) {
            return command.toString();
        }
        String[] dirs = excludeDataDir.split(",");
        for (String exclude : dirs) {
            command.append(" --exclude " + shellQuote(exclude));
        }
        return command.toString();
    }

    /**
     * e.g. "x, ,y" becomes "'x' 'y'". Blank entries are dropped, but kept entries are quoted
     * untrimmed. An all-blank list yields an empty string.
     */
    private String toPathArgs(String dataDir) {
        StringBuilder args = new StringBuilder();
        for (String dir : dataDir.split(",")) {
            if (dir.trim().isEmpty()) {
                continue;
            }
            if (args.length() > 0) {
                args.append(' ');
            }
            args.append(shellQuote(dir));
        }
        return args.toString();
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into '\'' e.g. it's
     * becomes 'it'\''s', so the shell treats the whole value literally.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Unlike the other path getters this one is not synchronized. A null threadId returns
     * backupDir without touching the file system.
     */
    public File getThreadDir(String threadId) {
        File threadDir;
        if(threadId != null) {
            threadDir = new File(backupDir, threadId);
            if(!threadDir.exists()) {
                threadDir.mkdir();
            }
        } else {
            threadDir = new File(backupDir);
        }
        return threadDir;
    }

    /**
     * The running process is killed first so its files are not in use. Any failure there is only
     * printed and restore goes on. The result is true only when RootUtils had a shell and the
     * script reported success.
     */
    public synchronized boolean restoreApp(String packageName,int uid) throws IOException {
        try {
            killAppProcess(packageName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return RootUtils.getInstance().runCommands(buildRestoreCommands(packageName, uid));
    }
    
    public synchronized boolean backupApp(LocalAppInfo appItem, String threadId) throws IOException {
        return  RootUtils.getInstance().runCommands(buildBackupCommands(appItem, threadId));
    }

    /**
     * Matches only a process whose name equals the package exactly, and kills just the first
     * match. A process named with a suffix after the package name is not matched.
     */
    public synchronized void killAppProcess(String packageName) throws IOException{
        ActivityManager aManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcess = aManager.getRunningAppProcesses();
        if (runningProcess != null) {
            for (ActivityManager.RunningAppProcessInfo app : runningProcess) {
                if (app.processName.equals(packageName)) {
                    RootUtils.getInstance().runCommand("kill -9 " + app.pid);
                    break;
                }
            }
        }
    }

	/**
	 * Deletes the given temp file and a sibling packageName.tar.gz in the same folder, if present.
	 */
	public void deleteTempFiles(AppInfo cloudApp, File temp) {
		temp.delete();
		File tempFile = new File(temp.getParent(), cloudApp.getPackageName() + ".tar.gz");
		if(tempFile.exists()) {
			tempFile.delete();
		}
	}
    /**
     * Removes only subfolders of backupDir, i.e. per-thread work folders. Archives stored directly
     * in backupDir are kept.
     */
    public void cleanThreadDirs() {
        File threadDir = new File(backupDir);
        if(threadDir.exists()) {
            File[] listFiles = threadDir.listFiles();
            if(listFiles != null) {
                for(File file : listFiles) {
                    if(file.isDirectory()) {
                        FileUtil.deleteRecursively(file);
                    }
                }
            }
        }

    }
}
