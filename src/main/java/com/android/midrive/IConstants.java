/*
 * Shared string keys and integer codes used across the app for intent actions, intent extras,
 * loader arguments, activity request codes and loader IDs.
 */
package com.android.midrive;

public interface IConstants {

    String ACTION_PICK_MULTIPLE = "miui.intent.action.PICK_MULTIPLE";

    String ACTION_PICK_FOLDER = "miui.intent.action.PICK_FOLDER";

    String EXTRA_ACCOUNT = "extra_account";

    String EXTRA_URL = "extra_url";

    String EXTRA_PATHS = "extra_paths";

    String EXTRA_PATH = "extra_path";

    String EXTRA_DEST_PATH = "extra_dest_path";

    String EXTRA_FAILED = "extra_failed";

    String EXTRA_SUCCEED = "extra_succeed";

    String EXTRA_CANCELED = "extra_canceled";

    String EXTRA_DEST_FOLDER = "extra_dest_folder";

    String EXTRA_TASK_COUNT = "extra_task_count";

    String EXTRA_FILES = "extra_files";

    /**
     * Unlike most extras, this key and the device, send and copy keys below carry no "extra_"
     * prefix, so senders and readers must use these exact values.
     */
    String EXTRA_SELECTED_PATH = "selected_path";

    /**
     * Bundle keys named after the parts of a content query: URI, projection, selection, selection
     * arguments and sort order.
     */
    String LOAD_DATA_URI = "load_data_uri";

    String LOAD_DATA_PROJECTION = "load_data_projection";

    String LOAD_DATA_SELECTION = "load_data_selection";

    String LOAD_DATA_SELECTION_ARGS = "load_data_selection_args";

    String LOAD_DATA_ORDER = "load_data_order";

    String EXTRA_NET_TYPE = "extra_net_type";

    String EXTRA_DEVICE_INDEX = "device_index";

    String EXTRA_TRANS_EXTRA = "extra_trans_extra";

    String EXTRA_PRIORITY = "extra_priority";

    String EXTRA_SEND_TO_MIDRIVE = "send_to_midrive";

    String EXTRA_COPY_TO_DOWNLOAD = "copy_to_download";

    String FILE_EXPLORER_PACKAGE = "com.android.fileexplorer";

    /**
     * Request codes 100 to 103 are distinct, so a result callback can tell which request it
     * answers.
     */
    int REQUEST_CODE_SLIDE_IMAGE = 100;

    int REQUEST_OPEN_REMOTE_FILE = 101;

    int REQUEST_CODE_PICK_UPLOAD = 102;

    int REQUEST_CODE_PICK_DOWNLOAD = 103;

    int CALL_ID_CHECK_FILES = 200;

    int SDCARD_INDEX = 2;

    String DOWNLOAD_POSITION = "Download";

    /**
     * The value 3 differs from the platform's RESULT_OK (-1), RESULT_CANCELED (0) and
     * RESULT_FIRST_USER (1).
     */
    int RESULT_FAILED = 3;

    /**
     * Loader IDs 110, 112, 113 and 114 must stay distinct within one LoaderManager, or a new
     * loader would replace an existing one.
     */
    int LOADER_ID_FILE_INFO = 110;

    int LOADER_ID_TRANSPORT_FILE_COUNT = 112;

    int LOADER_ID_TRANSING = 113;

    int LOADER_ID_NORMAL = 114;
}
