/*
 * Turns drive folder operations and the change listing into requests sent through the inherited
 * processRequest. Each static method fills a DriveUrlController template with the user id and,
 * where needed, the folder id. It builds an anonymous DriveRequestBase that picks GET or not,
 * returns a JSON body or null, and adds optional parameters, then returns processRequest's
 * JSONObject as is. No state is shared between calls.
 */
package com.xiaomi.drivesdk.controller;

import android.util.Pair;

import com.xiaomi.drivesdk.constants.DriveUrlController;
import com.xiaomi.drivesdk.request.DriveRequestBase;
import com.xiaomi.micloudsdk.request.JSONFactory;
import com.xiaomi.micloudsdk.utils.CheckParam;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderHandler extends BaseHandler {
    private final String TAG = "FolderHandler";
    public static JSONObject processCreateFolder(final long userId, final String parentId, final String name)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.CREATE_FOLDER_URL, userId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId),
                Pair.create("parentId", parentId), Pair.create("name", name)) {

            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                // The URL carries only the user id, so the parent folder is conveyed solely by
                // parentId in the body, written together with name through JSONFactory.putString.
                JSONFactory.putString(jsonObject, Pair.create("name", name), Pair.create("parentId", parentId));
                return jsonObject;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }

        };

        return processRequest(url, request);
    }

    public static JSONObject processRenameFolder(final long userId, final String folderId, final String name)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.RENAME_FOLDER_URL, userId, folderId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId),
                Pair.create("folderId", folderId), Pair.create("name", name)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                // Only the new name goes into the body; the folder being renamed is identified by
                // folderId in the URL.
                JSONFactory.putString(jsonObject, Pair.create("name", name));
                return jsonObject;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }

        };

        return processRequest(url, request);
    }

    public static JSONObject processGetFolderMetaData(final long userId, final String folderId)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.GET_FOLDER_METADATA_URL, userId, folderId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId),
                Pair.create("folderId", folderId)) {

            @Override
            public boolean useGet() {
                return true;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                // A GET whose only identifiers are in the URL, so no body is built.
                return null;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };

        return processRequest(url, request);
    }

    public static JSONObject processDeleteFolder(final long userId, final String folderId)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.DELETE_FOLDER_URL, userId, folderId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId),
                Pair.create("folderId", folderId)) {

            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                // A non-GET request with a null body, so unlike processDeleteFile there is no flag
                // that chooses the kind of deletion.
                return null;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };

        return processRequest(url, request);
    }

    public static JSONObject processGetChildren(final long userId, final String folderId, final String cursor)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.GET_FOLDER_CHILDREN_URL, userId, folderId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId),
                Pair.create("folderId", folderId)) {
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
                // As with the file revision listing, cursor is added only when
                // CheckParam.checkParamNeed accepts it, so it may be omitted.
                if (CheckParam.checkParamNeed(cursor)) {
                    param.put("cursor", cursor);
                }
            }

        };

        return processRequest(url, request);
    }

    public static JSONObject processGetChanges(final long userId, final String syncToken, final int limit)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.GET_CHANGES_URL, userId);
        // limit is handed to the constructor and again, as text, through addExtraParam, while
        // syncToken is given only as an extra parameter.
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId), Pair.create("limit", limit)) {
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
                // syncToken is included only when CheckParam.checkParamNeed accepts it, so a
                // caller can list changes without a token.
                if (CheckParam.checkParamNeed(syncToken)) {
                    param.put("syncToken", syncToken);
                }

                if (CheckParam.checkParamNeed(limit)) {
                    // limit is an int, so it is turned into text with String.valueOf (for example
                    // 50 becomes "50") and is added only when the int overload of checkParamNeed
                    // accepts it.
                    param.put("limit", String.valueOf(limit));
                }
            }
        };

        return processRequest(url, request);
    }
}
