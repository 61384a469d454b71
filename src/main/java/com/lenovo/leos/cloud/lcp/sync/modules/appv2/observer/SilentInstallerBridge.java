package com.lenovo.leos.cloud.lcp.sync.modules.appv2.observer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Observable;

/**
 * Installs and removes packages through the system's hidden PackageManager calls, which only a
 * system app holding INSTALL_PACKAGES / DELETE_PACKAGES may make. Observers hear a Bundle whose
 * "resultCode" is the system's code (1 means installed).
 */
public class SilentInstallerBridge extends Observable {
	private static final int INSTALL_REPLACE_EXISTING = 2;
	private final PackageManager packageManager;

	public SilentInstallerBridge(Context context) {
		packageManager = context.getPackageManager();
	}

	public void install(String filepath, String packageName) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		IPackageInstallObserver observer = new IPackageInstallObserver.Stub() {
			@Override
			public void packageInstalled(String name, int returnCode) {
				Bundle bundle = new Bundle();
				bundle.putInt("resultCode", returnCode);
				setChanged();
				notifyObservers(bundle);
			}
		};
		PackageManager.class.getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class,
				String.class).invoke(packageManager, Uri.fromFile(new File(filepath)), observer,
				INSTALL_REPLACE_EXISTING, packageName);
	}

	/** Starts the removal; false when the system refuses the call. */
	public boolean uninstall(String packageName) {
		try {
			PackageManager.class.getMethod("deletePackage", String.class, IPackageDeleteObserver.class, int.class)
					.invoke(packageManager, packageName, null, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
