/*
 * Installs and uninstalls packages by running pm commands through RootUtils on a rooted device.
 * install returns -999 when root is unavailable and 1 when the commands succeed and the package
 * then appears installed. It returns 5 when the commands succeed but the package does not appear,
 * and -4 when they fail or throw.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.LocalAppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RootAppInstaller implements AppInstaller {

	private Context context;

	public RootAppInstaller(Context context) {
		this.context = context;
	}

	@Override
	public int install(String filepath,String packageName,String versionCode) {
		if(TextUtils.isEmpty(filepath) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)){
			throw new IllegalArgumentException();
		}
		int result;
		if (!isRootAvailable()) {
			// 环境不支持直接返回
			result = -999;
		} else {
			// 执行操作
			result = installByRoot(filepath);

			// A successful command run is not trusted on its own; the package must actually be
			// installed at this version code.
			if ((result == 1) && !LocalAppUtils.isPackageInstalled(context, packageName, versionCode)) {
				result = 5;
			}
		}
		return result;
	}

	private boolean isRootAvailable() {
		return RootUtils.getInstance().isRooted();
	}

	private int installByRoot(String apkfilepath) {
		int result = -4;
		String cmd;
		// From API 17 the -d flag is added, letting pm accept a lower version code than the
		// installed one; -r replaces an existing install.
		if (Build.VERSION.SDK_INT >= 17) {
			cmd = "pm install -r -d " + shellQuote(apkfilepath);
		} else {
			cmd = "pm install -r " + shellQuote(apkfilepath);
		}
		try {
			// Install with the install location set to 2, then reset it to 0;
			// fall back to a plain install if that batch fails
			List<String> cmdList = new ArrayList<>();
			cmdList.add("pm set-install-location 2");
			cmdList.add(cmd);
			cmdList.add("pm set-install-location 0");
			// result stays -4 if both the batch and the single-command attempt fail, or if an
			// IOException is thrown.
			boolean success = RootUtils.getInstance().runCommands(cmdList);
			if (!success)
			{
				success = RootUtils.getInstance().runCommand(cmd);
			}
			if (success)
				result = 1;
		} catch (IOException e1) {
			LogUtil2.logError(e1);
		}
		return result;
	}

	@Override
	public boolean uninstall(String packageName) throws IOException {
		if(TextUtils.isEmpty(packageName)){
			throw new IllegalArgumentException();
		}
		if (!isRootAvailable()) {
			// 环境不支持直接返回
			return false;
		} else {
			// 执行操作
			return RootUtils.getInstance().runCommand("pm uninstall " + shellQuote(packageName));
		}
	}

	private static String shellQuote(String arg) {
		// Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
		// sees one literal word; for example a'b becomes 'a'\''b'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
}
