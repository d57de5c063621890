/*
 * Turns raw JSON replies from the drive server into SDK results and exceptions. Each reply is an
 * envelope with a numeric code and, on success, a data object. checkError maps a nonzero code to a
 * retriable or unretriable exception, and most public getters call it before reading data.
 * Metadata parsing goes through one shared routine that fills a MetaData whose type, id or parent
 * may be preset by the caller. Paged results are wrapped with their hasMore flag and cursor. A
 * missing required key surfaces as an UnretriableException wrapping the JSONException.
 */
package com.xiaomi.drivesdk.controller;

import android.text.TextUtils;

import com.xiaomi.drivesdk.constants.JSONTag;
import com.xiaomi.drivesdk.data.MetaData;
import com.xiaomi.drivesdk.data.SyncResult;
import com.xiaomi.drivesdk.data.ThumbnailData;
import com.xiaomi.drivesdk.result.ResultWithCursor;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckResult {
    private static final String TAG = "CheckResult";

    /**
     * check whether resultJSON has an error.
     */
    public static void checkError(JSONObject resultJSON) throws UnretriableException, RetriableException {
        // A reply without a code key is treated as malformed and is not retried.
        if (!resultJSON.has(JSONTag.RESPONSE_CODE)) {
            throw new UnretriableException("resultjson not have CODE");
        } else {
            // optInt gives 0 for a value it cannot read as a number, and such a reply passes as
            // success.
            int code = resultJSON.optInt(JSONTag.RESPONSE_CODE);
            if (code == 0) {
                return;
            } else {
                // An absent retriable flag reads as false, so the error falls to the unretriable
                // branch.
                boolean retriable = resultJSON.optBoolean(JSONTag.RESPONSE_RETRIABLE);
                String description = resultJSON.optString(JSONTag.RESPONSE_DESCRIPTION);
                String reason = resultJSON.optString(JSONTag.RESPONSE_REASON);
                if (retriable) {
                    // Scaled by 1000 for the exception: a retryAfter of 30 becomes 30000, and a
                    // missing one becomes 0.
                    long retryAfter = resultJSON.optLong(JSONTag.RESPONSE_RETRY_AFTER);
                    throw new RetriableException(description, retryAfter * 1000);
                } else {
                    // The server code is carried on the exception; with description "bad id" and
                    // reason "not found" the message is "bad id reason:not found", and missing
                    // fields show as empty strings.
                    throw new UnretriableException(description + " reason:" + reason, code);
                }
            }
        }
    }

    /**
     * get data json, which contains result json.
     */
    public static JSONObject getDataJSON(JSONObject resultJSON) throws UnretriableException {
        // Does not look at the code, so call checkError first on an unchecked reply; a missing or
        // non-object data key is unretriable.
        try {
            return resultJSON.getJSONObject(JSONTag.RESPONSE_DATA);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    /**
     * get content json from the data json
     */
    public static JSONObject getContentJSON(JSONObject resultJSON) throws UnretriableException {
        // Also skips checkError; both data and its content object must exist.
        try {
            return getDataJSON(resultJSON).getJSONObject(JSONTag.RESPONSE_CONTENT);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    public static JSONObject getStorageJSON(JSONObject resultJSON) throws UnretriableException, RetriableException {
        try {
            // checkError sits inside the try but throws no JSONException, so its retriable and
            // unretriable exceptions pass through unchanged.
            checkError(resultJSON);
            return getDataJSON(resultJSON).getJSONObject(JSONTag.STORAGE);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    public static String getFolderId(JSONObject resultJSON) throws UnretriableException, RetriableException {
        try {
            checkError(resultJSON);
            // The id is read straight from data and must be present, otherwise the call is
            // unretriable.
            return getDataJSON(resultJSON).getString(JSONTag.ID);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    public static MetaData getFolderMetaData(JSONObject resultJSON, String folderID) throws UnretriableException, RetriableException {
        checkError(resultJSON);
        JSONObject dataJSON = getDataJSON(resultJSON);
        MetaData metaData = new MetaData();
        metaData.type = MetaData.MetaDataType.FOLDER;
        // Type and id are preset from the caller; if the reply carries its own id, the shared
        // parser overwrites the preset one.
        metaData.id = folderID;
        return getMetaDataFromJSON(dataJSON, metaData);
    }

    public static MetaData getFileMetaData(JSONObject resultJSON, String fileID) throws UnretriableException, RetriableException {
        checkError(resultJSON);
        JSONObject dataJSON = getDataJSON(resultJSON);
        MetaData metaData = new MetaData();
        // Same flow as the folder variant, only with FILE as the preset type.
        metaData.type = MetaData.MetaDataType.FILE;
        metaData.id = fileID;
        return getMetaDataFromJSON(dataJSON, metaData);
    }

    /**
     * Used where the reply itself says what each item is: a type of folder or file sets it, and
     * any other or absent type leaves MetaData's default.
     */
    private static MetaData getMetaDataFromJSON(JSONObject dataJSON) throws UnretriableException {
        MetaData metaData = new MetaData();
        try {
            if (dataJSON.has(JSONTag.RESPONSE_TYPE)) {
                String type = dataJSON.getString(JSONTag.RESPONSE_TYPE);
                if (type.equals("folder")) {
                    metaData.type = MetaData.MetaDataType.FOLDER;
                } else if (type.equals("file")) {
                    metaData.type = MetaData.MetaDataType.FILE;
                }
            }
            return getMetaDataFromJSON(dataJSON, metaData);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    /**
     * Shared fill step: id, parentId and name are written only when present, so values preset by
     * the caller survive a reply that omits them, while the remaining fields are always written
     * and fall back to 0 or an empty string when absent.
     */
    private static MetaData getMetaDataFromJSON(JSONObject dataJSON, MetaData metaData) throws UnretriableException {
        try {
            if (dataJSON.has(JSONTag.ID)) {
                metaData.id = dataJSON.getString(JSONTag.ID);
            }
            if (dataJSON.has(JSONTag.PARENT_ID)) {
                metaData.parentId = dataJSON.getString(JSONTag.PARENT_ID);
            }
            if (dataJSON.has(JSONTag.NAME)) {
                metaData.name = dataJSON.getString(JSONTag.NAME);
            }
            metaData.createTime = dataJSON.optLong(JSONTag.RESPONSE_CREATE_TIME);
            metaData.modifyTime = dataJSON.optLong(JSONTag.RESPONSE_MODIFY_TIME);
            metaData.size = dataJSON.optLong(JSONTag.RESPONSE_SIZE);
            metaData.sha1 = dataJSON.optString(JSONTag.RESPONSE_SHA1);
            metaData.revision = dataJSON.optString(JSONTag.RESPONSE_REVISION);
            metaData.status = dataJSON.optString(JSONTag.RESPONSE_STATUS);
            // get list of label
            JSONArray labelArray = dataJSON.optJSONArray(JSONTag.RESPONSE_LABELS);
            // Labels are replaced only when the array exists; otherwise whatever MetaData already
            // held is kept.
            if (labelArray != null) {
                List<String> labelsList = new ArrayList<String>();
                for (int index=0; index<labelArray.length();++index) {
                    labelsList.add(labelArray.optString(index));
                }
                metaData.labels = labelsList;
            }
            return metaData;
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    /**
     * The deleted flag must be present; its value is returned as read, so false comes back as a
     * result rather than an exception.
     */
    public static boolean getDeleteResult(JSONObject resultJSON) throws UnretriableException, RetriableException {
        checkError(resultJSON);
        JSONObject dataJSON = getDataJSON(resultJSON);
        try {
            return dataJSON.getBoolean(JSONTag.RESPONSE_DELETED);
        }catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    /**
     * get files and folder meta data under parent id
     */
    public static ResultWithCursor getChildrenResult(JSONObject resultJSON, String parentId) throws UnretriableException, RetriableException {
        checkError(resultJSON);
        JSONObject dataJSON = getDataJSON(resultJSON);
        try {
            // hasMore is required; the cursor is required only when more pages exist and stays
            // null on the last page.
            boolean hasMore = dataJSON.getBoolean(JSONTag.RESPONSE_HAS_MORE);
            String cursor = null;
            if (hasMore) {
                cursor = dataJSON.getString(JSONTag.CURSOR);
            }
            JSONArray jsonArray = dataJSON.getJSONArray(JSONTag.LIST);
            List<MetaData> list = new ArrayList<MetaData>();
            for (int i=0; i<jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The passed parentId is only a fallback: an entry with its own parentId key
                // overwrites it in the shared parser.
                list.add(getChildrenData(jsonObject, parentId));
            }
            return new ResultWithCursor(hasMore, cursor, list);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    /**
     * get files list in trash
     */
    public static ResultWithCursor getTrashFileResult(JSONObject resultJSON) throws UnretriableException, RetriableException {
        checkError(resultJSON);
        JSONObject dataJSON = getDataJSON(resultJSON);
        try {
            boolean hasMore = dataJSON.getBoolean(JSONTag.RESPONSE_HAS_MORE);
            String cursor = null;
            if (hasMore) {
                cursor = dataJSON.getString(JSONTag.CURSOR);
            }
            JSONArray jsonArray = dataJSON.getJSONArray(JSONTag.LIST);
            List<MetaData> list = new ArrayList<MetaData>();
            for (int i=0; i<jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MetaData metaData = new MetaData();
                // Trash entries are always typed FILE, whatever type field they carry.
                metaData.type = MetaData.MetaDataType.FILE;
                list.add(getMetaDataFromJSON(jsonObject, metaData));
            }
            return new ResultWithCursor(hasMore, cursor, list);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    /**
     * get meta data of files and folders under current parent id
     */
    private static MetaData getChildrenData(JSONObject resultJSON, String parentId) throws UnretriableException, RetriableException {
        try {
            // Unlike the changes parser, type is required here, so a child without it fails the
            // whole page.
            String type = resultJSON.getString(JSONTag.RESPONSE_TYPE);
            MetaData metaData = new MetaData();
            if (type.equals("folder")) {
                metaData.type = MetaData.MetaDataType.FOLDER;
            } else if (type.equals("file")) {
                metaData.type = MetaData.MetaDataType.FILE;
            }
            metaData.parentId = parentId;
            return getMetaDataFromJSON(resultJSON, metaData);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    public static String getFileId(JSONObject resultJSON) throws UnretriableException, RetriableException {
        try {
            checkError(resultJSON);
            return getDataJSON(resultJSON).getString(JSONTag.ID);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    public static void appendThumbnailResult(JSONObject resultJSON, ThumbnailData thumbnailData) throws UnretriableException, RetriableException {
        try {
            checkError(resultJSON);
            JSONObject dataJSON = getDataJSON(resultJSON);
            // Both failedIds and thumbnails arrays are required; results are appended to the
            // caller's ThumbnailData rather than replacing it, so one object can gather several
            // batches.
            JSONArray jsonArray = dataJSON.getJSONArray(JSONTag.RESPONSE_FAIL_IDS);
            appendFailIdList(jsonArray, thumbnailData);
            jsonArray = dataJSON.getJSONArray(JSONTag.RESPONSE_THUMBNAILS);
            appendSuccessIdMap(jsonArray, thumbnailData);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    private static void appendFailIdList(JSONArray jsonArray, ThumbnailData thumbnailData) throws JSONException {
        for (int i=0; i<jsonArray.length(); ++i) {
            String failId = jsonArray.getString(i);
            // Empty ids are dropped so the fail list holds only non-empty entries.
            if (!TextUtils.isEmpty(failId)) {
                thumbnailData.failIdList.add(failId);
            }
        }
    }

    private static void appendSuccessIdMap(JSONArray jsonArray, ThumbnailData thumbnailData) throws JSONException {
        for (int i=0; i<jsonArray.length(); ++i) {
            // A repeated fileId keeps the last url, since put overwrites; each entry needs both
            // fileId and thumbnailUrl.
            JSONObject obj = jsonArray.getJSONObject(i);
            if (obj != null) {
                // each entry holds a fileId and its thumbnailUrl
                thumbnailData.successIdMap.put(obj.getString(JSONTag.RESPONSE_FILEID), obj.getString(JSONTag.RESPONSE_THUMBNAILURL));
            }
        }
    }

    public static String getMigrateStatus(JSONObject resultJSON) throws UnretriableException, RetriableException {
        checkError(resultJSON);
        JSONObject dataJSON = getDataJSON(resultJSON);
        try {
            // Returned as the raw string; what the status means is left to the caller.
            return dataJSON.getString(JSONTag.RESPONSE_STATUS_CODE);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    public static String getConfirmMigrateResult(JSONObject resultJSON) throws UnretriableException, RetriableException {
        checkError(resultJSON);
        JSONObject dataJSON = getDataJSON(resultJSON);
        try {
            // Reads the same statusCode key as the status query.
            return dataJSON.getString(JSONTag.RESPONSE_STATUS_CODE);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

    /**
     * waterMark, syncToken and hasMore are all required, and each entry's own "type" decides FILE
     * or FOLDER.
     */
    public static SyncResult getChangesResult(JSONObject resultJSON) throws UnretriableException, RetriableException {
        checkError(resultJSON);
        JSONObject dataJSON = getDataJSON(resultJSON);
        SyncResult syncResult = new SyncResult();
        try {
            // All three paging fields are read before any entry, so a missing one fails the call
            // before entries are parsed.
            syncResult.waterMark = dataJSON.getLong(JSONTag.RESPONSE_WATER_MARK);
            syncResult.syncToken = dataJSON.getString(JSONTag.SYNC_TOKEN);
            syncResult.hasMore = dataJSON.getBoolean(JSONTag.RESPONSE_HAS_MORE);
            JSONArray jsonArray = dataJSON.getJSONArray(JSONTag.LIST);
            for (int i=0; i<jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    // Each entry takes its type from its own type field and is appended in array
                    // order.
                    MetaData metaData = getMetaDataFromJSON(jsonObject);
                    syncResult.appendMetaData(metaData);
                }
            }
            return syncResult;
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }

}
