/*
 * Reads and writes the app's settings in one SharedPreferences file opened in multi-process mode.
 * These include data-use switches, a space-full flag, space figures, a VIP name and per-account
 * error and retry times. Every write uses commit, which saves at once, and its result is ignored.
 * Every read falls back to a fixed default.
 */
package com.android.midrive.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.midrive.MiDriveApplication;

public class Settings {
    private static final String PREF_NAME = "config_setting";

    private static final String KEY_USED_SPACE = "used_space";
    /**
     * The total space is stored under the key "rest_space", so anything reading the prefs file
     * must use that name.
     */
    private static final String KEY_TOTAL_SPACE = "rest_space";
    private static final String KEY_VIP_NAME = "vip_name";

    private static final String KEY_SPACE_FULL = "space_full";

    public static final String DATA_CONSUMPTION_SWITCH = "data_consumption_switch";
    public static final String DATA_CONSUMPTION_TIP_SWITCH = "data_consumption_tip_switch";
    private static SharedPreferences getPreference() {
        Context context = MiDriveApplication.getInstance().getApplicationContext();
        // Looks up the preferences again on each call. MiDriveApplication.getInstance() must
        // already be set.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static void setDataConsumptionSwitch(boolean flag) {
        getPreference().edit().putBoolean(DATA_CONSUMPTION_SWITCH,flag).commit();
    }

    public static boolean getDataConsumptionSwitch() {
        return getPreference().getBoolean(DATA_CONSUMPTION_SWITCH,false);
    }

    public static void setDataConsumptionTipSwitch(boolean flag) {
        getPreference().edit().putBoolean(DATA_CONSUMPTION_TIP_SWITCH, flag).commit();
    }

    public static boolean getDataConsumptionTipSwitch() {
        // Unlike the other switches, this one defaults to true.
        return getPreference().getBoolean(DATA_CONSUMPTION_TIP_SWITCH, true);
    }

    public static void setSpaceFull(boolean flag) {
        getPreference().edit().putBoolean(KEY_SPACE_FULL, flag).commit();
    }

    public static boolean isSpaceFull() {
        return getPreference().getBoolean(KEY_SPACE_FULL, false);
    }

    public static long getTotalSpace() {
        return getPreference().getLong(KEY_TOTAL_SPACE, 0);
    }

    public static void setTotalSpace(long space) {
        getPreference().edit().putLong(KEY_TOTAL_SPACE, space).commit();
    }

    public static long getUsedSpace() {
        return getPreference().getLong(KEY_USED_SPACE, 0);
    }

    public static void setUsedSpace(long space) {
        getPreference().edit().putLong(KEY_USED_SPACE, space).commit();
    }

    public static String getVipName() {
        // An empty string is returned when no VIP name has been stored.
        return getPreference().getString(KEY_VIP_NAME, "");
    }

    public static void setVipName(String vipName) {
        getPreference().edit().putString(KEY_VIP_NAME, vipName).commit();
    }

    public static long getErrorTime(String account) {
        // The key is built from the account. For example, account "a" maps to "err_a", and a null
        // account maps to "err_null".
        return getPreference().getLong("err_" + account, 0);
    }

    public static void setErrorTime(String account, long time) {
        getPreference().edit().putLong("err_" + account, time).commit();
    }

    public static long getRetryTime(String account) {
        // Uses the prefix "re_", so retry times never clash with the "err_" keys for the same
        // account.
        return getPreference().getLong("re_" + account, 0);
    }

    public static void setRetryTime(String account, long time) {
        getPreference().edit().putLong("re_" + account, time).commit();
    }
}
