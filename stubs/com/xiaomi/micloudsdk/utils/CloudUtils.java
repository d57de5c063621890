package com.xiaomi.micloudsdk.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the cloud SDK's CloudUtils: the signed-in account, its cloud token, and MIME types
 * by file extension.
 */
public class CloudUtils {
    private static final String LOG_TAG = "CloudUtils";

    public static final String ACCOUNT_TYPE = "com.xiaomi";
    public static final String AUTH_TOKEN_TYPE = "micloud";

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Used when the platform's MimeTypeMap does not know the extension.
     */
    private static final Map<String, String> sMimeTypes = new HashMap<String, String>();

    static {
        sMimeTypes.put("jpg", "image/jpeg");
        sMimeTypes.put("jpeg", "image/jpeg");
        sMimeTypes.put("jpe", "image/jpeg");
        sMimeTypes.put("png", "image/png");
        sMimeTypes.put("gif", "image/gif");
        sMimeTypes.put("bmp", "image/bmp");
        sMimeTypes.put("txt", "text/plain");
        sMimeTypes.put("html", "text/html");
        sMimeTypes.put("pdf", "application/pdf");
        sMimeTypes.put("zip", "application/zip");
        sMimeTypes.put("apk", "application/vnd.android.package-archive");
        sMimeTypes.put("mp3", "audio/mpeg");
        sMimeTypes.put("mp4", "video/mp4");
    }

    /**
     * @return the first account of type "com.xiaomi", or null when there is none
     */
    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    /**
     * Blocks until the account's "micloud" token is known; must not run on the main thread of a
     * device.
     *
     * @return the token, or null when it cannot be had
     */
    public static String getAuthToken(Context context, Account account) {
        try {
            return AccountManager.get(context).blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "get auth token error", e);
            return null;
        }
    }

    /**
     * @return the MIME type for the extension of path, or "application/octet-stream"
     */
    public static String getMimeType(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return DEFAULT_MIME_TYPE;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = sMimeTypes.get(extension);
        }
        return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
    }
}
