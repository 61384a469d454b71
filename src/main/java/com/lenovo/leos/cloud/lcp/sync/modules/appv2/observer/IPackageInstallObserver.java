/*
 * Binder stub for a package-install callback: a subclass implements packageInstalled, and
 * onTransact unpacks incoming calls into it. The descriptor string must match the interface name
 * the caller writes, or enforceInterface rejects the call.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.observer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public  interface IPackageInstallObserver extends IInterface
{
	void packageInstalled(String packageName, int returnCode)
			throws RemoteException;

	public  abstract class Stub extends Binder implements
			IPackageInstallObserver
	{
		public IBinder asBinder()
		{
			return this;
		}

		public Stub()
		{
			attachInterface(this, "android.content.pm.IPackageInstallObserver");
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{

			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString("android.content.pm.IPackageInstallObserver");
				return true;
			}
			// The single method arrives as FIRST_CALL_TRANSACTION; arguments are read in the order
			// written, package name then return code, and nothing is written back to reply.
			case FIRST_CALL_TRANSACTION:
			{
				data.enforceInterface("android.content.pm.IPackageInstallObserver");
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				this.packageInstalled(_arg0, _arg1);
				return true;
			}
			}
			// Any other code falls through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

}
