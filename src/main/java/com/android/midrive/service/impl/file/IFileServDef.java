/*
 * Constants shared by the file info service code: broadcast action names, numeric event ids with
 * matching event name strings, extra keys, sync state values and network scope values. It extends
 * IDriveServDef, so implementers also see those constants.
 */
package com.android.midrive.service.impl.file;

import com.android.midrive.service.IDriveServDef;

public interface IFileServDef extends IDriveServDef {
    // Action
    public static final String ACTION_DB_REBUILDED = "IFileInfoService.REBUILDED";
    /**
     * Has the same string value as EVENT_FILE_REFRESH.
     */
    public static final String ACTION_REFRESH = "IFileInfoService.REFRESH";
    public static final String ACTION_POSTFIX_SYNC = "DB_SYNC";

    // event
    public static final int EVENT_ID_NET_CHANGED = 0;

    public static final int EVENT_ID_ACCOUNT_CLEAN_DATA = 1;
    public static final int EVENT_ID_ACCOUNT_CURRENT_CHANGED = 2;
    public static final int EVENT_ID_ACCOUNT_LOGINED = 3;
    public static final int EVENT_ID_ACCOUNT_LOGOUT = 4;
    public static final int EVENT_ID_ACCOUNT_DELETE = 5;
    public static final int EVENT_ID_ACCOUNT_EXPIRED = 6;

    public static final int EVENT_ID_FILE_REFRESH = 7;
    public static final int EVENT_ID_FILE_COPY = 8;
    public static final int EVENT_ID_FILE_MOVE = 9;
    public static final int EVENT_ID_FILE_DELETE = 10;
    public static final int EVENT_ID_FILE_MKDIR = 11;
    public static final int EVENT_ID_FILE_RENAME = 12;
    public static final int EVENT_ID_FILE_OPER_SYNC = 13;

    // events
    public static final String EVENT_FILE_REFRESH = "IFileInfoService.REFRESH";
    public static final String EVENT_FILE_COPY = "IFileInfoService.COPY";
    public static final String EVENT_FILE_MOVE = "IFileInfoService.MOVE";
    public static final String EVENT_FILE_DELETE = "IFileInfoService.DELETE";
    public static final String EVENT_FILE_MKDIR = "IFileInfoService.MKDIR";
    public static final String EVENT_FILE_RENAME = "IFileInfoService.RENAME";
    public static final String EVENT_FILE_OPER_SYNC = "IFileInfoService.OPER_SYNC";

    //------ EVENT EXTRA DEFS ------
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_PATH = "IFileInfoService.PATH";
    public static final String EXTRA_NEW_PATH = "IFileInfoService.NEW_PATH";
    public static final String EXTRA_METADATA_INFO = "IFileInfoService.METADATA_INFO_FILE";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_READY = "ready";

    public static final String EVENT_FILE_OPER_READY = "IFileInfoService.OPER_READY";

    /**
     * Sync states run in order from not synced, through part synced, to fully synced.
     */
    public static final int STATE_NOT_SYNCED = 0;
    public static final int STATE_PART_SYNCED = 1;
    public static final int STATE_SYNCED = 2;

    public static final int NET_SCOP_SYNC_NORMAL = 0;
    /**
     * SCOP_BIT_NET and NET_SCOP_SYNC_PART have the same value, 3.
     */
    public static final int SCOP_BIT_NET = 3;
    public static final int NET_SCOP_SYNC_PART = 3;
}
