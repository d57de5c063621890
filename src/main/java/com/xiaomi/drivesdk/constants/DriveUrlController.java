package com.xiaomi.drivesdk.constants;

import com.xiaomi.accountsdk.account.XMPassport;

/**
 * Holds only static strings; nothing here sends requests, and handlers such as DeleteHandler
 * format these templates themselves.
 */
public class DriveUrlController {
    private static final String PROTOCOL = "https://";

    /**
     * Read into a static final, so the host choice below is fixed once this class initializes and
     * later reads of the passport flag are not seen here.
     */
    private static final boolean USE_PREVIEW = XMPassport.USE_PREVIEW;

    /**
     * Main API host; every endpoint except the two migration ones is built on it through
     * CURRENT_VERSION.
     */
    private static final String URL_DRIVE_BASE = PROTOCOL + (USE_PREVIEW ? "driveapi.cloud.preview.example"
            : "driveapi.cloud.example");

    // use for migrate
    private static final String URL_DRIVE_MIGRATE_BASE = PROTOCOL + (USE_PREVIEW ? "migrate.driveapi.cloud.preview.example"
            : "migrate.driveapi.cloud.example");

    /**
     * Version segment appended to the host; every regular path below hangs off this prefix.
     */
    private static final String VERSION_V1 = URL_DRIVE_BASE + "/v1";

    /**
     * Migration endpoints get their own version prefix on their own host, so they never share a
     * base with the regular endpoints.
     */
    private static final String MIGRATE_VERSION_V1 = URL_DRIVE_MIGRATE_BASE + "/v1";

    /**
     * Single switch point: the endpoints reference CURRENT_VERSION rather than VERSION_V1, so
     * moving to another version prefix means changing only this assignment.
     */
    private static final String CURRENT_VERSION = VERSION_V1;

    /**
     * Same indirection for the migration host, kept apart so migration and regular endpoints can
     * move to different versions independently.
     */
    private static final String CURRENT_MIGRATE_VERSION = MIGRATE_VERSION_V1;

    //create folder
    public static final String CREATE_FOLDER_URL = CURRENT_VERSION + "/user/%d/folders";

    //rename folder
    public static final String RENAME_FOLDER_URL = CURRENT_VERSION + "/user/%d/folders/%s/rename";

    //delete folder
    public static final String DELETE_FOLDER_URL = CURRENT_VERSION + "/user/%d/folders/%s/delete";

    //get folder metadata
    public static final String GET_FOLDER_METADATA_URL = CURRENT_VERSION + "/user/%d/folders/%s";

    //get folder's children
    public static final String GET_FOLDER_CHILDREN_URL = CURRENT_VERSION + "/user/%d/folders/%s/children";

    //get changes
    public static final String GET_CHANGES_URL = CURRENT_VERSION + "/user/%d/changes";

    // create file
    public static final String CREATE_FILE_URL = CURRENT_VERSION + "/user/%d/files/create";

    // commit file
    public static final String COMMIT_FILE_URL = CURRENT_VERSION + "/user/%d/files";

    // download file
    public static final String DOWNLOAD_FILE_URL = CURRENT_VERSION + "/user/%d/files/%s";

    // delete file
    public static final String DELETE_FILE_URL = CURRENT_VERSION + "/user/%d/files/%s/delete";

    // update file metadata
    public static final String UPDATE_FILE_METADATA_URL = CURRENT_VERSION + "/user/%d/files/%s/set_meta";

    // update file content
    public static final String UPDATE_FILE_CONTENT_URL = CURRENT_VERSION + "/user/%d/files/%s/set_content";

    // get revision list
    public static final String GET_REVISION_LIST_URL = CURRENT_VERSION + "/user/%d/files/%s/revisions";

    // get certain revision
    public static final String GET_CERTAIN_REVISION_URL = CURRENT_VERSION + "/user/%d/files/%s/revisions/%s";

    // restore revision
    public static final String RESTORE_REVISION_URL = CURRENT_VERSION + "/user/%d/files/%s/revisions/%s";

    // copy file
    public static final String COPY_FILE_URL = CURRENT_VERSION + "/user/%d/files/%s/copy";

    // get file thumbnail
    public static final String GET_FILE_THUMBNAIL = CURRENT_VERSION + "/user/%d/thumbnails/get";

    // list files in trash (GET)
    public static final String LIST_TRASH_URL = CURRENT_VERSION + "/user/%d/trash";

    // delete trash file(POST)
    public static final String DELETE_TRASH_FILE_URL = CURRENT_VERSION + "/user/%d/trash/%s/purge";

    // restore trash file(POST)
    public static final String RESTORE_TRASH_FILE_URL = CURRENT_VERSION + "/user/%d/trash/%s/restore";

    // purge trash(POST)
    public static final String PURGE_TRASH_URL = CURRENT_VERSION + "/user/%d/trash/purge";

    // get file with certain label
    public static final String GET_FILE_WITH_LABEL_URL = CURRENT_VERSION + "/user/%d/labels/%s";

    // get changes
    public static final String GET_CHANGES = CURRENT_VERSION + "/user/%d/changes";

    //==================================Migrate===================================
    // get current migrate status
    public static final String GET_MIGRATE_STATUS = CURRENT_MIGRATE_VERSION + "/user/%d/migrate/query";

    // confirm migrate
    public static final String CONFIRM_MIGRATE = CURRENT_MIGRATE_VERSION + "/user/%d/migrate/confirm";

}
