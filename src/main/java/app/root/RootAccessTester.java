package app.root;

import android.os.Build;
import android.os.FileUtils;
import android.util.Log;

import app.shell.util.DebugConfig;
import app.shell.util.ReflectionHelper;
import app.shell.util.ShellCommands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Checks root by running a script that recreates a marker file in the cache dir holding "lnss:"
 * plus the package name, then reading it back. Subclasses decide how the script runs and how its
 * response is read.
 */
abstract class RootAccessTester {
	private static final boolean debugEnabled = DebugConfig.isEnabled();
	
	private final String packageName;
	private final File filesDir;
	private final File cacheDir;
	private final File testFile;
	
	public RootAccessTester(String pkgName, File pkgFileDir, File pkgCacheDir) {
		packageName = pkgName;
		filesDir = pkgFileDir;
		cacheDir = pkgCacheDir;
		
		testFile = new File(cacheDir, "testr");
	}
	
	private boolean testFileFailed() {
		// Deletes the test file when it can. Reports failure only if deletion fails and the file
		// is unreadable or a directory.
		return !testFile.delete() && (!testFile.canRead() || testFile.isDirectory());
	}
	
	/**
	 * Reads the owner of the test file through reflection.
	 * Returns true only if both uid and gid are 0.
	 */
	private boolean isRootUid() {
		// Keeps the last reflection failure so it can be logged.
		Exception ex = null;
		
		try {
			// The first route is Libcore.os.stat on the test file. Its exceptions fall through to
			// the older FileUtils route below.
			ReflectionHelper rf = new ReflectionHelper("libcore.io.Libcore");
			if(rf.hasField("os")) {
				final ReflectionHelper osrf = new ReflectionHelper("libcore.io.Os", rf.getFieldValue("os"));
				final Object structStat = osrf.invokeMethod("stat", new Class[]{ String.class }, testFile.getAbsolutePath());
				final ReflectionHelper refStructStat = new ReflectionHelper("libcore.io.StructStat", structStat);
				final int uid = refStructStat.getIntField("st_uid");
				final int gid = refStructStat.getIntField("st_gid");
				return (uid == 0) && (gid == 0);
			}
		} catch (ClassNotFoundException e) {
			ex = e;
		} catch (NoSuchFieldException e) {
			ex = e;
		} catch (IllegalAccessException e) {
			ex = e;
		} catch (InvocationTargetException e) {
			ex = e;
		}
		
		if(ex != null) {
			Log.e("sampleroot-svc", "Determine test root file status", ex);
		}
		
		// The older route, FileUtils.getFileStatus, is tried only below API 17.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			ReflectionHelper rfFileStatus = new ReflectionHelper("android.os.FileUtils$FileStatus");
			try {
				final Object fsObject = rfFileStatus.newInstance();
				if(fsObject != null) {
					final ReflectionHelper refFileUtils = new ReflectionHelper(FileUtils.class);
					refFileUtils.invokeMethod("getFileStatus", new Class[] { String.class, rfFileStatus.getTargetClass() }
										, testFile.getAbsolutePath(), fsObject);
					
					final int uid = rfFileStatus.getIntField("uid");
					final int gid = rfFileStatus.getIntField("gid");
					return (uid == 0) && (gid == 0);
				}
			} catch (InstantiationException e) {
				ex = e;
			} catch (InvocationTargetException e) {
				ex = e;
			} catch (NoSuchFieldException e) {
				ex = e;
			} catch (NoSuchMethodException e) {
				ex = e;
			} catch (ClassNotFoundException e) {
				ex = e;
			} catch (IllegalAccessException e) {
				ex = e;
			}
		}		
		
		if(ex != null) {
			Log.e("sampleroot-svc", "Determine test root file status", ex);
		}
		
		// Reached when neither route yields an owner, and the file is then treated as not owned by
		// root.
		Log.w("sampleroot-svc", "Cannot be able to determine test root file status.");
		return false;
	}
	
	private boolean isWorkableForMe() {
		boolean workable = false;
		if(testFile.exists()) {
			// A file not owned by uid 0 and gid 0 goes through testFileFailed, which may delete
			// it.
			if(!isRootUid() && testFileFailed()) {
				Log.w("sampleroot-svc", "Test root file status error");
				return false;
			}
			
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(testFile));
				// A package "com.x" expects the line "lnss:com.x". Case and surrounding whitespace
				// are ignored, and any matching line is enough.
				final String valid = "lnss:"+ packageName;
				for(;;) {
					final String line = reader.readLine();
					if(line == null) break;
					
					if(valid.equalsIgnoreCase(line.trim())) {
						workable = true;
						break;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {}
				}
			}
		}
		if(debugEnabled) Log.i("sampleroot-svc", "Root can work for me: "+ (workable ? "Yes" : "No"));
		return workable;
	}
	
	/**
	 * Writes and runs a script that recreates the test file, then checks
	 * the script response and the test file content.
	 */
	protected boolean testRoot() {
		boolean result = false;
		try {
			final File testScriptFile = new File(filesDir, "testa.sh");
			// An existing script is reused unchanged. The script removes the marker, rewrites it
			// and sets mode 666.
			if(!testScriptFile.exists()) {
				final String cmd = "rm -f "+ testFile.getAbsolutePath() 
						+"; echo lnss:"+ packageName +" > "+ testFile.getAbsolutePath() 
						+" && chmod 666 "+ testFile.getAbsolutePath() +" \n";
				ShellCommands.writeFile(testScriptFile.getAbsolutePath(), cmd);
				ShellCommands.setPermissions(testScriptFile, true, true, false);
			}

			// The script is deleted only when runScript returns true. Otherwise it stays and is
			// reused next time.
			if(runScript(testScriptFile.getAbsolutePath())) {
				CommandResponse rs = readScriptResponse();
				if(rs != null) {
					Log.i("sampleroot-svc", "Test Root Workable: ["+ rs.isSuccess() +"]");
					result = rs.isSuccess() && isWorkableForMe();
				} else result = false;
				
				if(!testScriptFile.delete()) {
					Log.w("sampleroot-svc", "Remove File Failed: "+ testScriptFile.getName());
				}
			}
		} catch (IOException e) {
			Log.w("sampleroot-svc", "Test Root Workable: Error["+ e.getLocalizedMessage() +"]");
		}
		
		// Reached on every path, including an IOException, which reports false.
		onTestResult(result);
		return result;
	}
	
	protected abstract void onTestResult(boolean ok);
	
	protected abstract boolean runScript(String testScriptFile);
	
	protected abstract CommandResponse readScriptResponse();
}
