/*
 * A Binder interface for two boolean settings, sync enabled and Wi-Fi only, laid out like
 * AIDL-generated code. asInterface returns the local object when the binder lives in this process;
 * otherwise it wraps the binder in Proxy. Proxy writes the interface token and any argument into a
 * Parcel, sends it with a fixed transaction code and reads the reply. Stub.onTransact is the
 * receiving side: it checks the token, calls the real implementation and writes the reply. Codes 1
 * to 4 and the descriptor string must match on both sides. Booleans travel as ints, 1 for true and
 * 0 for false.
 */
package com.lenovo.leos.cloud.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LcpSettings extends IInterface {
    public static abstract class Stub extends Binder implements LcpSettings {
        private static class Proxy implements LcpSettings {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isSyncEnabled() throws RemoteException {
                // flag starts true and turns false only on a reply of 0, so any non-zero int reads
                // as true.
                boolean flag = true;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
                    // Flags 0 make this a two-way call that blocks until the reply arrives.
                    mRemote.transact(1, parcel, parcel1, 0);
                    // readException must come before readInt because the stub writes the exception
                    // status ahead of the value. A remote exception is rethrown here.
                    parcel1.readException();
                    if(parcel1.readInt() == 0)
                        flag = false;

                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    parcel1.recycle();
                    parcel.recycle();
                }
                return flag;
            }

            @Override
            public void setSyncEnabled(boolean flag) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
                    // Sent as 1 or 0; case 2 of onTransact turns any non-zero value back into
                    // true.
                    parcel.writeInt(((flag)) ? 1 : 0);
                    mRemote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return;
            }

            @Override
            public boolean isWifiOnly()
				throws RemoteException {
				boolean bool = false;
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				try {
					localParcel1.writeInterfaceToken("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
					this.mRemote.transact(3, localParcel1, localParcel2, 0);
					localParcel2.readException();
					int i = localParcel2.readInt();
					if (i != 0)
						bool = true;
					// Returning inside try still runs finally, so the parcels are recycled after
					// the value is read.
					return bool;
				} finally {
					localParcel2.recycle();
					localParcel1.recycle();
				}
			}

			@Override
			public void setWifiOnly(boolean wifiOnly)
				throws RemoteException {
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				try {
					localParcel1.writeInterfaceToken("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
					localParcel1.writeInt(wifiOnly ? 1 : 0);
					this.mRemote.transact(4, localParcel1, localParcel2, 0);
					localParcel2.readException();
				} finally {
					localParcel2.recycle();
					localParcel1.recycle();
				}
			}
        }

        public static LcpSettings asInterface(IBinder iBinder) {
            if(iBinder == null)
                return null;
            // A local implementation registered under the descriptor is returned as it is, so
            // same-process calls skip parceling.
            android.os.IInterface iinterface = iBinder.queryLocalInterface("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
            if(iinterface != null && (iinterface instanceof LcpSettings))
                return (LcpSettings)iinterface;
            else
                return new Proxy(iBinder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // result stays true for every handled code; only the default branch takes the
            // superclass answer.
            boolean result = true;
            switch(code) {
            case 1:
                // enforceInterface throws SecurityException when the caller's token differs from
                // this descriptor.
                data.enforceInterface("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
                boolean flag = isSyncEnabled();
                reply.writeNoException();
                reply.writeInt(((flag)) ? 1 : 0);
                break;

            case 2:
                data.enforceInterface("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
                boolean flag1;
                // result is still true at this point, so flag1 becomes true for any non-zero int.
                if(data.readInt() != 0)
                    flag1 = result;
                else
                    flag1 = false;
                setSyncEnabled(flag1);
                reply.writeNoException();
                break;
            case 3:
            	data.enforceInterface("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
				boolean str = isWifiOnly();
				reply.writeNoException();
				reply.writeInt(str ? 1 : 0);
				break;

			case 4:
				data.enforceInterface("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
				setWifiOnly(data.readInt() != 0);
				reply.writeNoException();
				break;

            // For this code the stub replies with just the descriptor string, without a token
            // check.
            case 1598968902:
                reply.writeString("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
                break;

            default:
                // Unknown codes go to Binder.onTransact, which returns false for codes it does not
                // handle.
                result = super.onTransact(code, data, reply, flags);
                break;
            }
            return result;
        }

    }


	boolean isSyncEnabled() throws RemoteException;
    void setSyncEnabled(boolean flag) throws RemoteException;

    boolean isWifiOnly() throws RemoteException;
    void setWifiOnly(boolean wifiOnly) throws RemoteException;
}
