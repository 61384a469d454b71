/*
 * Holds a set of contact strings (Weibo name and URL, QQ group, email, Weixin, BBS), a channel
 * value, two string maps, an icon resource id and three flags, and carries them between components
 * as an Android Parcelable. Each public constructor fills a different subset of fields, and any
 * field it skips keeps its initializer default. writeToParcel and the Parcel constructor must
 * handle the fields in exactly the same order and with the same types, so a new field has to be
 * added to both in step.
 */
package com.lenovo.lenovoabout.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class AboutItem implements Parcelable {

    /**
     * Android finds this public static field by name when it rebuilds objects from a Parcel; it is
     * a raw Creator, so callers of getCreator get untyped results.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AboutItem createFromParcel(Parcel in) {
            return new AboutItem(in);
        }

        @Override
        public AboutItem[] newArray(int size) {
            return new AboutItem[size];
        }

    };
    /**
     * These defaults only show on objects from constructors that don't set a field; the Parcel
     * constructor overwrites every field with the parcelled value.
     */
    private String mChanelValue = "all";
    private String mSinaName = "@SampleContacts";
    private String mSinaUrl = "http://e.weibo.com/sampleaccount";
    private String mQQGroupNum = "100000000";
    private String mEmailAddress = "contact@mail.example";
    private String mWeixin = "sampleaccount";
    private String mBBS = "http://e.weibo.com/sampleaccount";
    /**
     * The map-taking constructors replace these maps with the caller's map by reference, so later
     * changes the caller makes are visible here and are written on the next parcel.
     */
    private Map<String, String> mOtherOne = new HashMap<String, String>();;
    private Map<String, String> mOtherTwo = new HashMap<String, String>();;
    private int mResIcon = -1;
    private boolean bAutoUpdate = true;
    private boolean bRowVersion = false;
    private boolean bCmcc = false;

    public AboutItem(Parcel in) {
        mChanelValue = in.readString();
        mSinaName = in.readString();
        mSinaUrl = in.readString();
        mQQGroupNum = in.readString();
        mEmailAddress = in.readString();
        mWeixin = in.readString();
        mBBS = in.readString();
        // readMap adds entries into the map that already exists; that works here because field
        // initializers run before the constructor body, so both maps are already non-null empty
        // HashMaps.
        in.readMap(mOtherOne, AboutItem.class.getClassLoader());
        in.readMap(mOtherTwo, AboutItem.class.getClassLoader());
        mResIcon = in.readInt();
        // Each flag takes one byte: 1 reads as true and any other byte as false, matching the 1/0
        // written by writeToParcel.
        bAutoUpdate = in.readByte() == 1;
        bRowVersion = in.readByte() == 1;
        bCmcc = in.readByte() == 1;
    }

    /**
     * mWeixin and mBBS keep their defaults, both maps stay empty and bCmcc stays false.
     */
    public AboutItem(String chanelValue, String sinaWeiboName,
            String sinaWeiboUrl, String qqGroupNum, String emailAddress,
            int resIcon, boolean isAutoUpdate, boolean isRowVersion) {
        mChanelValue = chanelValue;
        mSinaName = sinaWeiboName;
        mSinaUrl = sinaWeiboUrl;
        mQQGroupNum = qqGroupNum;
        mEmailAddress = emailAddress;
        mResIcon = resIcon;
        bAutoUpdate = isAutoUpdate;
        bRowVersion = isRowVersion;
    }

    public AboutItem(String chanelValue, String sinaWeiboName,
            String sinaWeiboUrl, String qqGroupNum, String emailAddress,
            int resIcon, boolean isAutoUpdate, boolean isRowVersion, boolean isCmcc) {
        mChanelValue = chanelValue;
        mSinaName = sinaWeiboName;
        mSinaUrl = sinaWeiboUrl;
        mQQGroupNum = qqGroupNum;
        mEmailAddress = emailAddress;
        mResIcon = resIcon;
        bAutoUpdate = isAutoUpdate;
        bRowVersion = isRowVersion;
        bCmcc = isCmcc;
    }

    /**
     * Both maps stay as the empty maps from the field initializers.
     */
    public AboutItem(String chanelValue, String sinaWeiboName,
            String sinaWeiboUrl, String qqGroupNum, String emailAddress,
            String weixin, String bbs, int resIcon, boolean isAutoUpdate,
            boolean isRowVersion, boolean isCmcc) {
        mChanelValue = chanelValue;
        mSinaName = sinaWeiboName;
        mSinaUrl = sinaWeiboUrl;
        mQQGroupNum = qqGroupNum;
        mEmailAddress = emailAddress;
        mWeixin = weixin;
        mBBS = bbs;
        mResIcon = resIcon;
        bAutoUpdate = isAutoUpdate;
        bRowVersion = isRowVersion;
        bCmcc = isCmcc;
    }

    public AboutItem(String chanelValue, String sinaWeiboName,
            String sinaWeiboUrl, String qqGroupNum, String emailAddress,
            String weixin, String bbs, int resIcon, boolean isAutoUpdate,
            boolean isRowVersion, boolean isCmcc, Map<String, String> otherOne) {
        mChanelValue = chanelValue;
        mSinaName = sinaWeiboName;
        mSinaUrl = sinaWeiboUrl;
        mQQGroupNum = qqGroupNum;
        mEmailAddress = emailAddress;
        mWeixin = weixin;
        mBBS = bbs;
        // mOtherTwo is not set here, so it stays an empty map.
        mOtherOne = otherOne;
        mResIcon = resIcon;
        bAutoUpdate = isAutoUpdate;
        bRowVersion = isRowVersion;
        bCmcc = isCmcc;
    }

    public AboutItem(String chanelValue, String sinaWeiboName,
            String sinaWeiboUrl, String qqGroupNum, String emailAddress,
            String weixin, String bbs, int resIcon, boolean isAutoUpdate,
            boolean isRowVersion, boolean isCmcc, Map<String, String> otherOne,
            Map<String, String> otherTwo) {
        mChanelValue = chanelValue;
        mSinaName = sinaWeiboName;
        mSinaUrl = sinaWeiboUrl;
        mQQGroupNum = qqGroupNum;
        mEmailAddress = emailAddress;
        mWeixin = weixin;
        mBBS = bbs;
        mOtherOne = otherOne;
        mOtherTwo = otherTwo;
        mResIcon = resIcon;
        bAutoUpdate = isAutoUpdate;
        bRowVersion = isRowVersion;
        bCmcc = isCmcc;
    }

    /**
     * Returns the stored map itself, not a copy, so changing it changes this object and what a
     * later writeToParcel writes.
     */
    public Map<String, String> getOtherOne() {
        return mOtherOne;
    }

    public Map<String, String> getOtherTwo() {
        return mOtherTwo;
    }

    public String getWeibo() {
        return mSinaName;
    }

    public String getWeiboURL() {
        return mSinaUrl;
    }

    public String getQQGroup() {
        return mQQGroupNum;
    }

    public String getEmail() {
        return mEmailAddress;
    }

    public String getWeixin() {
        return mWeixin;
    }

    public String getBBS() {
        return mBBS;
    }

    public int getIcon() {
        return mResIcon;
    }

    /**
     * Returns the channel value passed as chanelValue, or "all" if it was never set.
     */
    public String getProjectName() {
        return mChanelValue;
    }

    public boolean getAutoUpdate() {
        return bAutoUpdate;
    }

    public boolean getRowVersion() {
        return bRowVersion;
    }

    public boolean getCmcc() {
        return bCmcc;
    }

    public static Parcelable.Creator getCreator() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled contents hold no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in AboutItem(Parcel): the seven strings, then the
        // two maps, the int and the three flag bytes; swapping any two entries would put values
        // into the wrong fields when they are read back.
        dest.writeString(mChanelValue);
        dest.writeString(mSinaName);
        dest.writeString(mSinaUrl);
        dest.writeString(mQQGroupNum);
        dest.writeString(mEmailAddress);
        dest.writeString(mWeixin);
        dest.writeString(mBBS);
        dest.writeMap(mOtherOne);
        dest.writeMap(mOtherTwo);
        dest.writeInt(mResIcon);
        // Stores true as byte 1 and false as byte 0, e.g. bAutoUpdate true writes 1, and the
        // Parcel constructor reads that back as true.
        dest.writeByte((byte) (bAutoUpdate == true ? 1 : 0));
        dest.writeByte((byte) (bRowVersion == true ? 1 : 0));
        dest.writeByte((byte) (bCmcc == true ? 1 : 0));
    }
}
