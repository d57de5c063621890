/*
 * Holds one user's id, name, total and used quota, and VIP name and level, and moves them across
 * processes as a Parcelable. writeToParcel and readFromParcel must keep the same order (long,
 * string, long, long, string, string), or the fields are read back shifted. update overwrites all
 * six fields in place and takes its arguments in the same order as the full constructor.
 */
package com.android.midrive.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
    /**
     * Defaults for the no-argument constructor: id -1, total quota -1, used quota 0, and null
     * strings.
     */
    private long mUserId = -1;
    private String mUserName = null;
    private long mQuotaTotal = -1;
    private long mQuotaUsed = 0;
    /**
     * Both VIP strings start null.
     */
    private String mVipName,mVipLevel;

    public UserInfo() {

    }

    public UserInfo(long userId, String userName, long quotaTotal,  long quotaUsed,
                    String vipName, String vipLevel) {
        mUserId = userId;
        mUserName = userName;
        mVipName = vipName;
        mVipLevel = vipLevel;
        mQuotaTotal = quotaTotal;
        mQuotaUsed = quotaUsed;
    }

    protected UserInfo(Parcel in) {
        readFromParcel(in);
    }

    public void update(long userId, String userName, long quotaTotal,  long quotaUsed,
                       String vipName, String vipLevel) {
        mUserId = userId;
        mUserName = userName;
        mQuotaTotal = quotaTotal;
        mQuotaUsed = quotaUsed;
        mVipName = vipName;
        mVipLevel = vipLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected void readFromParcel(Parcel in) {
        // Must read field for field in the order writeToParcel writes.
        mUserId = in.readLong();
        mUserName = in.readString();
        mQuotaTotal = in.readLong();
        mQuotaUsed = in.readLong();
        mVipName = in.readString();
        mVipLevel = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must write in the order readFromParcel reads.
        dest.writeLong(mUserId);
        dest.writeString(mUserName);
        dest.writeLong(mQuotaTotal);
        dest.writeLong(mQuotaUsed);
        dest.writeString(mVipName);
        dest.writeString(mVipLevel);
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public long getQuotaTotal() {
        return mQuotaTotal;
    }

    public long getQuotaUsed() {
        return mQuotaUsed;
    }

    public String getVipName() {
        return mVipName;
    }
    public String getVipLevel(){
        return mVipLevel;
    }

}
