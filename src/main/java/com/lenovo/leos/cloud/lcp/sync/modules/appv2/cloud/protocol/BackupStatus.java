/*
 * Pairs a package name with an AppStatus so the pair can travel in an Android Parcel.
 * writeToParcel writes the package name and then the enum constant's name. CREATOR reads both back
 * in that same order and rebuilds the status with AppStatus.valueOf.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupStatus implements Parcelable {

    private String packageName;

    private AppStatus status;

    public BackupStatus(String packageName, AppStatus status) {
        this.packageName = packageName;
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        // The constant's name is written, not its code, so the reader needs a constant with
        // exactly this name. status must be non-null here.
        dest.writeString(status.name());
    }

    public static final Parcelable.Creator<BackupStatus> CREATOR
            = new Parcelable.Creator<BackupStatus>() {
        public BackupStatus createFromParcel(Parcel in) {
            return new BackupStatus(in.readString(),
                    AppStatus.valueOf(in.readString()));
        }

        public BackupStatus[] newArray(int size) {
            return new BackupStatus[size];
        }
    };
}
