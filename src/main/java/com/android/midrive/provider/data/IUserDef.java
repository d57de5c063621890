package com.android.midrive.provider.data;

/**
 * Names the user database, its version, table and content name, and the columns of a stored user
 * record: id, name, VIP level and name, total and used quota, account and last login date.
 */
public interface IUserDef {
    public static final String DATABASE = "midrive_user.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "midrive_user";
    public static final String CONTENT_NAME = "user";

    public final static String USER_ID = "user_id";
    public final static String USER_NAME = "user_name";
    public final static String VIP_LEVEL = "vip_level";
    public final static String VIP_NAME = "vip_name";
    public final static String QUOTA_TOTAL = "quota_total";
    public final static String QUOTA_USED = "quota_used";
    public final static String ACCOUNT = "account";
    public final static String LAST_LOGIN_DATE = "last_login_date";
}
