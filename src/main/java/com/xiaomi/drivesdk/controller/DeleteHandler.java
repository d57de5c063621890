/*
 * Builds the four trash requests: listing, purging one file, purging the whole trash and restoring
 * one file. Each formats its URL template with the user id and, where needed, the file id. It
 * wraps the same values as named pairs in an anonymous DriveRequestBase that picks the HTTP method
 * and extra params, then sends it through processRequest. The returned JSON is unchecked; callers
 * pass it to CheckResult, for example getTrashFileResult for a listing.
 */
package com.xiaomi.drivesdk.controller;

import android.util.Pair;

import com.xiaomi.drivesdk.constants.DriveUrlController;
import com.xiaomi.drivesdk.constants.JSONTag;
import com.xiaomi.drivesdk.request.DriveRequestBase;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteHandler extends BaseHandler{
	/**
	 * Listing is the only GET here; the other three operations send POST.
	 */
	public static JSONObject processListTrashFiles(final long userId,final String cursor) throws UnretriableException, RetriableException, AuthenticationException {
        String requestUrl = String.format(DriveUrlController.LIST_TRASH_URL, userId);
        return processRequest(requestUrl,new DriveRequestBase(new Pair<>("userId",userId)){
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
                // Pass the cursor from the previous page's ResultWithCursor to fetch the next page
                // of trash.
                param.put(JSONTag.CURSOR, cursor);
            }
        });
    }

	public static JSONObject processPurgeTrashFile(final long userId,final String fileId) throws UnretriableException, RetriableException, AuthenticationException {
        // Targets /trash/{fileId}/purge for one file, unlike processPurgeTrash, which hits
        // /trash/purge for the whole trash.
        String requestUrl = String.format(DriveUrlController.DELETE_TRASH_FILE_URL, userId, fileId);
        return processRequest(requestUrl,new DriveRequestBase(new Pair<>("userId",userId),new Pair<>("fileId",fileId)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                // No content JSON is supplied; the ids travel in the URL and the named pairs.
                return null;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {

            }
        });
    }

	public static JSONObject processPurgeTrash(final long userId) throws UnretriableException, RetriableException, AuthenticationException {
        String requestUrl = String.format(DriveUrlController.PURGE_TRASH_URL, userId);
        // Only the user id is needed, since the whole trash is removed.
        return processRequest(requestUrl,new DriveRequestBase(new Pair<>("userId",userId)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                return null;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {

            }
        });
    }

	public static JSONObject processRestoreTrashFile(final long userId,final String fileId) throws UnretriableException, RetriableException, AuthenticationException {
        // POST with no extra params; the file id in the path selects the item to bring back.
        String requestUrl = String.format(DriveUrlController.RESTORE_TRASH_FILE_URL, userId, fileId);
        return processRequest(requestUrl,new DriveRequestBase(new Pair<>("userId",userId),new Pair<>("fileId",fileId)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                return null;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {

            }
        });
    }
}
