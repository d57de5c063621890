/*
 * Collects the JSON key names shared by the request builders and the reply parsers in CheckResult,
 * so both sides agree on field spelling.
 */
package com.xiaomi.drivesdk.constants;

public class JSONTag {
    // request params key
    public static final String LIST = "list";
    /**
     * Read into MetaData.parentId; when a child entry carries it, it overrides the parent id the
     * caller passed in.
     */
    public static final String PARENT_ID = "parentId";
    public static final String NAME = "name";
    public static final String CURSOR = "cursor";
    public static final String SYNC_TOKEN = "syncToken";
    public static final String FILE_IDS = "fileIds";
    public static final String IS_LARGE = "large";
    /**
     * Key for the new folder or file id in creation replies and for each item's id in metadata.
     */
    public static final String ID ="id";
    public static final String IS_PERMANENT ="permanent";
    public static final String UPLOAD_ID = "uploadId";
    /**
     * Despite sitting with the request keys, CheckResult uses this as the key under data for
     * storage info; RESPONSE_STORAGE holds the same string.
     */
    public static final String STORAGE = "storage";
    // used for paging
    public static final String LIMIT = "limit";

    // response constant
    public static final String RESPONSE_CODE = "code";
    /**
     * Description and reason are joined into the exception message for unretriable errors.
     */
    public static final String RESPONSE_DESCRIPTION = "description";
    public static final String RESPONSE_REASON = "reason";
    public static final String RESPONSE_CREATE_TIME = "createTime";
    public static final String RESPONSE_MODIFY_TIME = "modifyTime";
    public static final String RESPONSE_FILEID = "fileId";
    public static final String RESPONSE_SIZE = "size";
    public static final String RESPONSE_TYPE = "type";
    public static final String RESPONSE_SHA1 = "sha1";
    public static final String RESPONSE_REVISION = "revision";
    public static final String RESPONSE_LABELS = "labels";
    public static final String RESPONSE_WATER_MARK = "watermark";
    public static final String RESPONSE_DELETED = "deleted";
    /**
     * When true, the cursor key must also be present in the reply.
     */
    public static final String RESPONSE_HAS_MORE = "hasMore";
    public static final String RESPONSE_CONTENT = "content";
    public static final String RESPONSE_STATUS = "status";
    public static final String RESPONSE_EXISTS = "exists";
    public static final String RESPONSE_STATUS_CODE = "statusCode";

    /**
     * A missing flag reads as false, so the error is treated as unretriable.
     */
    public static final String RESPONSE_RETRIABLE = "retriable";
    /**
     * Scaled by 1000 before it is handed to RetriableException.
     */
    public static final String RESPONSE_RETRY_AFTER = "retryAfter";

    public static final String RESPONSE_DATA = "data";
    public static final String RESPONSE_STORAGE = "storage";

    // thumbnail
    public static final String RESPONSE_THUMBNAILS = "thumbnails";
    public static final String RESPONSE_THUMBNAILURL = "thumbnailUrl";
    /**
     * Ids whose thumbnails failed; empty entries are skipped when collected.
     */
    public static final String RESPONSE_FAIL_IDS = "failedIds";
}
