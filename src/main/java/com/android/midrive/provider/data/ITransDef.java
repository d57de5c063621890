/*
 * Defines the transfer database: its file name and version, a single table, and the column names
 * for transfer rows along with the integer codes some of those columns take. Extending BaseColumns
 * makes _ID and _COUNT available through this interface too. The type, state, priority and network
 * codes are plain ints.
 */
package com.android.midrive.provider.data;

import android.provider.BaseColumns;

public interface ITransDef extends BaseColumns {
    public static final String DATABASE = "midrive_trans.db";
    public static final int DB_VERSION = 1;

    public static final String TABLE_NAME = "trans";
    public static final String CONTENT_NAME = TABLE_NAME;

    public static final String CONTENT_PATH = "to_path";

    // file id
    public static final String FILE_ID = "file_id";
    // parent id
    public static final String P_ID = "p_id";
    public static final String TO = "_to";
    public static final String FROM = "_from";
    public static final String PREPARED = "_prepared";
    public static final String ORDER = "_order";
    // file or folder
    public static final String FILE_TYPE = "file_type";
    public static final int FILE_TYPE_FILE = 0;
    public static final int FILE_TYPE_FOLDER = 1;
    public static final String SHA1 = "sha1";
    public static final String R_ID = "r_id";
    // download or upload
    public static final String TYPE = "type";
    public static final int TYPE_UPLOAD = 0;
    public static final int TYPE_DOWNLOAD = 1;
    public static final String STATE = "state";
    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_DELETED = 5;
    public static final String PRIORITY = "priority";
    /**
     * Priority values rise from 0 for immediate to 30 for low in steps of 10, so an ascending sort
     * lists them as immediate, high, normal, low.
     */
    public static final int PRIORITY_IMMEDIATELY = 0;
    public static final int PRIORITY_HIGH = 10;
    public static final int PRIORITY_NORMAL = 20;
    public static final int PRIORITY_LOW = 30;
    public static final String NET_TYPE = "net_type";
    public static final int NET_TYPE_ALL = 0;
    public static final int NET_TYPE_WIFI = 10;
    public static final String TAG_TRANS_IMMEDIATELY = "tag_trans_immedialely";
    public static final String ACCOUNT = "account";
    public static final String CUR_SIZE = "cur_size";
    public static final String TOTAL_SIZE = "total_size";
    public static final String SPEED = "speed";
    public static final String ERROR = "error";
    public static final String EXTRAS = "extras";
    public static final String FINISH_TIME = "finish_time";
    public static final String DEST_STATE = "dest_state";
    /** max depth */
    public static final int MAX_DEPTH = 512 - 1;
    /** folder subfile depth from */
    public static final String DEPTH_FROM = "depth_from";
    /** folder subfile depth to */
    public static final String DEPTH_TO = "depth_to";
    /**
     * The call ids are not in declaration order: update order is 1, add children is 2 and set top
     * is 3.
     */
    public static final String CALL_UPDATE_ORDER = "call_update_order";
    public static final int CALL_ID_UPDATE_ORDER = 1;
    public static final String CALL_SET_TOP = "call_set_top";
    public static final int CALL_ID_SET_TOP = 3;
    public static final String CALL_ADD_CHILDS = "call_add_childs";
    public static final int CALL_ID_ADD_CHILDS = 2;
}
