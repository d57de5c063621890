/*
 * Turns each drive file operation into a one-off request sent through the inherited
 * processRequest. Every method fills a DriveUrlController template with the user id and any ids.
 * It then builds an anonymous DriveRequestBase whose three overrides decide whether to use GET,
 * which JSON body to send and which extra parameters to add. The formatted URL and that request go
 * to processRequest, whose JSONObject is returned unchanged, and the three checked exceptions pass
 * straight through. The methods are static and share no state, so nothing ties one call to
 * another.
 */
package com.xiaomi.drivesdk.controller;

import android.util.Pair;

import com.xiaomi.drivesdk.constants.DriveUrlController;
import com.xiaomi.drivesdk.data.MetaData;
import com.xiaomi.drivesdk.request.DriveRequestBase;
import com.xiaomi.micloudsdk.utils.CheckParam;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;
import com.xiaomi.opensdk.file.model.CommitParameter;
import com.xiaomi.opensdk.file.model.RequestUploadParameter;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; the values for each call live in the anonymous request objects, which
 * capture the method's final parameters and read them when their overrides run.
 */
public class FileHandler extends BaseHandler {
    public static JSONObject processRequestUploadFile(final long userId, final RequestUploadParameter requestUploadParameter)
            throws UnretriableException, RetriableException, AuthenticationException {
        // Only the user id fills this template, so the upload parameters can reach the server only
        // through the request body.
        String url = String.format(DriveUrlController.CREATE_FILE_URL, userId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                JSONObject contentJSON = new JSONObject();
                // Nests the upload parameters' own JSON under "storage", so the body is
                // {"storage": {...}} with no other top-level key.
                contentJSON.put("storage", requestUploadParameter.toJsonObject());
                return contentJSON;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };
        // processRequest gets the formatted URL and this request; its JSONObject is returned as
        // is, and a failure surfaces as one of the three declared exceptions.
        return processRequest(url, request);
    }

    public static JSONObject processCommitFile(final long userId, final String parentId, final String name, final CommitParameter commitParameter)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.COMMIT_FILE_URL, userId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId), Pair.create("parentId", parentId), Pair.create("name", name)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                JSONObject contentJSON = new JSONObject();
                contentJSON.put("storage", commitParameter.toJsonObject());
                // The body carries the commit description under "storage" plus the file name,
                // while parentId goes through addExtraParam below instead of the body.
                contentJSON.put("name", name);
                return contentJSON;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
                // Unlike processCopyFile and processUpdateMetaData, which put parentId in the JSON
                // body, the commit sends it in the extra parameter map.
                param.put("parentId", parentId);
            }
        };
        return processRequest(url, request);
    }

    /**
     * Issues a GET with fileId formatted into the URL; getContentJSON returns null and no extra
     * parameters are added, so the URL alone describes the request.
     */
    public static JSONObject processDownloadFile(final long userId, final String fileId) throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.DOWNLOAD_FILE_URL, userId, fileId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId), Pair.create("fileId", fileId)) {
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
        return processRequest(url, request);
    }

    public static JSONObject processDeleteFile(final long userId, final String fileId, final boolean isPermanent)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.DELETE_FILE_URL, userId, fileId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId), Pair.create("fileId", fileId)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                JSONObject contentJSON = new JSONObject();
                // Sends the deletion mode as a JSON boolean; for example isPermanent true gives
                // the body {"permanent":true}, with the file id only in the URL.
                contentJSON.put("permanent", isPermanent);
                return contentJSON;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };
        return processRequest(url, request);
    }

    public static JSONObject processUpdateMetaData(final long userId, final String fileId, final MetaData metaData)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.UPDATE_FILE_METADATA_URL, userId, fileId);
        // metaData.name is read while the constructor arguments are evaluated, so a null metaData
        // throws NullPointerException before any request is made.
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId),
                Pair.create("fileId", fileId), Pair.create("MetaData.Name", metaData.name)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                JSONObject contentJSON = new JSONObject();
                // With org.json, putting a null value removes that key, so a null name or parentId
                // is left out of the body instead of being sent as null.
                contentJSON.put("name", metaData.name);
                contentJSON.put("parentId", metaData.parentId);
                return contentJSON;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };
        return processRequest(url, request);
    }

    /**
     * Sends only the commit description under "storage"; the target is given by fileID in the URL,
     * and neither a name nor a parentId is included, unlike processCommitFile.
     */
    public static JSONObject processUpdateFileContent(final long userId, final String fileID, final CommitParameter commitParameter)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.UPDATE_FILE_CONTENT_URL, userId, fileID);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId), Pair.create("fileID", fileID)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                JSONObject contentJSON = new JSONObject();
                contentJSON.put("storage", commitParameter.toJsonObject());
                return contentJSON;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };
        return processRequest(url, request);
    }

    public static JSONObject processGetFileRevision(final long userId, final String fileId, final String fileRevision)
            throws UnretriableException, RetriableException, AuthenticationException {
        // Three arguments fill this template in order (user id, file id, then revision), so the
        // template's placeholders must expect them in that sequence.
        String url = String.format(DriveUrlController.GET_CERTAIN_REVISION_URL, userId, fileId, fileRevision);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId), Pair.create("fileId", fileId), Pair.create("fileRevision", fileRevision)) {
            @Override
            public boolean useGet() {
                return true;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                // A GET with every identifier in the URL, so there is no body to build.
                return null;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };
        return processRequest(url, request);
    }

    public static JSONObject processCopyFile(final long userId, final String fileId, final String newParentId, final String newFileName)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.COPY_FILE_URL, userId, fileId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId), Pair.create("fileId", fileId),
                Pair.create("newParentId", newParentId), Pair.create("newFileName", newFileName)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                JSONObject contentJSON = new JSONObject();
                // The destination goes in the body under the same "name" and "parentId" keys that
                // processUpdateMetaData uses; a null newFileName or newParentId drops its key
                // under org.json's put.
                contentJSON.put("name", newFileName);
                contentJSON.put("parentId", newParentId);
                return contentJSON;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };
        return processRequest(url, request);
    }

    /**
     * Requests thumbnails for several files at once; for example fileIds ["a","b"] with isLarge
     * false gives the body {"fileIds":["a","b"],"large":false}.
     */
    public static JSONObject processGetFileThumbnails(final long userId, final List<String> fileIds, final boolean isLarge)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.GET_FILE_THUMBNAIL, userId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId), Pair.create("fileIds", fileIds), Pair.create("isLarge", isLarge)) {
            @Override
            public boolean useGet() {
                return false;
            }

            @Override
            protected JSONObject getContentJSON() throws JSONException {
                JSONObject contentJSON = new JSONObject();
                JSONArray arrays = new JSONArray();
                // The list is walked only when the body is built: an empty list yields an empty
                // "fileIds" array, and a null list throws NullPointerException here.
                for (String fileId : fileIds) {
                    arrays.put(fileId);
                }
                contentJSON.put("fileIds", arrays);
                contentJSON.put("large", isLarge);
                return contentJSON;
            }

            @Override
            protected void addExtraParam(Map<String, String> param) {
            }
        };
        return processRequest(url, request);
    }

    public static JSONObject processRestoreRevision(final long userId, final String fileId, final String revision)
            throws UnretriableException, RetriableException, AuthenticationException {
        // File id and revision are both placed in the URL, so this non-GET request carries no body
        // and no extra parameters.
        String url = String.format(DriveUrlController.RESTORE_REVISION_URL, userId, fileId, revision);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId), Pair.create("fileId", fileId),
                Pair.create("revision", revision)) {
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
        };
        return processRequest(url, request);
    }

    /**
     * Lists a file's revisions with a GET; the fileId goes into the URL, not into the query.
     */
    public static JSONObject processGetRevisions(final long userId, final String fileId, final String cursor)
            throws UnretriableException, RetriableException, AuthenticationException {
        String url = String.format(DriveUrlController.GET_REVISION_LIST_URL, userId, fileId);
        DriveRequestBase request = new DriveRequestBase(Pair.create("userId", userId),
                Pair.create("fileId", fileId)) {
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
                // cursor is added only when CheckParam.checkParamNeed accepts it, so callers can
                // leave it out entirely.
                if (CheckParam.checkParamNeed(cursor)) {
                    param.put("cursor", cursor);
                }
            }
        };
        return processRequest(url, request);
    }
}
