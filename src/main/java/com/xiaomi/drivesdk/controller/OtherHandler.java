/*
 * Builds requests for the migrate status and migrate confirm calls and sends them through
 * BaseHandler.processRequest; it also opens a page through an implicit intent. Each request is an
 * anonymous DriveRequestBase: useGet picks the HTTP method, getContentJSON gives no body and
 * addExtraParam adds nothing. The user id goes into the URL format and is also handed to the
 * request as a named pair.
 */
package com.xiaomi.drivesdk.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.xiaomi.drivesdk.constants.DriveUrlController;
import com.xiaomi.drivesdk.request.DriveRequestBase;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls outside the folder, file and trash groups: the migrate status query and confirm on the
 * migrate host, and the membership page.
 */
public class OtherHandler extends BaseHandler {
    /**
     * A custom-scheme URI, so the intent resolves only to an activity that declares this scheme
     * and host.
     */
    private static final String MEMBER_PAGE_URI = "micloud://com.xiaomi.cloudservice/member";

    /**
     * GET with no body; the user is named only by the URL.
     */
    public static JSONObject processGetMigrateStatus(final long userId)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.GET_MIGRATE_STATUS, userId);
        // The same id is also passed to DriveRequestBase as the pair ("userId", id).
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId)) {
            @Override
            public boolean useGet() {
                return true;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                return null;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };
        // The checked exceptions of processRequest pass straight to the caller; none is caught
        // here.
        return processRequest(url, request);
    }

    /**
     * POST with no body; the user is named only by the URL.
     */
    public static JSONObject processConfirmMigrate(final long userId)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.CONFIRM_MIGRATE, userId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId)) {
            @Override
            public boolean useGet() {
                // false selects POST; the body stays empty because getContentJSON returns null.
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                return null;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };
        return processRequest(url, request);
    }

    /**
     * Opens the cloud membership page, in the same way the app opens the storage page. source
     * names the caller, e.g. "drive". With no activity to handle the page, startActivity throws.
     */
    public static void startMiCloudMemberActivity(Activity activity, String source) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(MEMBER_PAGE_URI));
        // The caller's name goes under the extra key "source", where the opened page can read it.
        intent.putExtra("source", source);
        activity.startActivity(intent);
    }
}
