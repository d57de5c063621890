/*
 * Holds the shared names and numbers for the file database: its file name and version, table
 * names, content path segments, column names, entity type codes, keys for call arguments, and call
 * method names with matching numeric ids. Every member is a compile-time constant, so code that
 * reads them gets the values copied in when it is compiled and must be recompiled after a change.
 */
package com.android.midrive.provider.data;

public interface IFileDef {
	public static final String DATABASE = "midrive_file.db";
	public static final int DB_VERSION = 1;

	/* all folders */
	public static final String TABLE_FOLDERS = "folders";

	/* all files */
	public static final String TABLE_FILES = "files";

	/* folders and files */
	public static final String TABLE_ENTITY = "entities";

	public static final String TABLE_TASK = "file_task";

	public static final String CONTENT_FOLDER = "folder";
	public static final String CONTENT_FILE = "file";
	public static final String CONTENT_VFILE = "v_file";
	public static final String CONTENT_PATH = "path";
	public static final String CONTENT_TASK = "task";
	public static final String CONTENT_ENTITY = "entity";

	// columns
	public static final String FILE_ID = "file_id";
	public static final String NAME = "name";
	public static final String SIZE = "size";
	public static final String SHA1 = "sha1";
	public static final String CREATE_TIME = "create_time";
	public static final String MODIFY_TIME = "modify_time";
	public static final String REV = "rev";
	public static final String LABEL = "label";
	public static final String PARENT = "parent";
	public static final String EXTRA = "extra";
	public static final String UPDATE_TIME = "update_time";
	public static final String EXT = "extension";
	public static final String TYPE = "type";
	public static final String PARENT_ID = "parent_id";
	public static final String THUMB_URL = "thumb_url";
	public static final String TASK_TIME = "task_time";
	public static final String FOLDER_ID = "folder_id";
	// folder下的文件总计
	public static final String FILE_COUNT = "file_count";

	// type of remote entity 远程entity类型
	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_FILEDIFF = 2;
	public static final int TYPE_FILEOPER = 3;

	// max depth of directory level
	public static final int MAX_DEPTH = 128 - 1;
	public static final String PATH = "path";

	/**
	 * These two codes reuse the values 0 and 1 of TYPE_FOLDER and TYPE_FILE, so a number alone
	 * does not say which group it comes from.
	 */
	public static final int TYPE_FOLDER_FILTER = 0;
	public static final int TYPE_METADATA = 1;

	/**
	 * Keys for arguments passed with the call methods below; EXTRA_CALL_FILES has the same text as
	 * TABLE_FILES, but the two are separate constants.
	 */
	public static final String EXTRA_CALL_FILES = "files";
	public static final String EXTRA_CALL_DES_DIR = "des_dir";
	public static final String EXTRA_CALL_DES_NAME = "des_name";
	public static final String EXTRA_CALL_DES_ID = "des_id";
	public static final String EXTRA_CALL_IDS = "ids";
	public static final String INDEX_FOLDER = "indexByfolder";
	// other tag
	public static final String EXT_SPLIT = "/";

	/**
	 * Method names for call requests. Each has one CALL_ID_ number below, but the numbers do not
	 * follow the order of these names: CALL_BUILD_FOLDERINFO is 10, while the two by-id deletes
	 * are 11 and 12.
	 */
	public static final String CALL_REBUILD_DB = "rebuild";
	public static final String CALL_REFRESH_PATH = "refresh_path";
	public static final String CALL_STATUS_BUSY = "status_busy";
	public static final String CALL_STATUS_IDLE = "status_idle";
	public static final String CALL_COPY = "copy";
	public static final String CALL_MOVE = "move";
	public static final String CALL_DELETE = "delete";
	public static final String CALL_DELETES = "deletes";
	public static final String CALL_DELETE_ID = "delete_id";
	public static final String CALL_DELETES_ID = "deletes_id";
	public static final String CALL_MKDIRS = "mkdir";
	public static final String CALL_UPDATE_THUMB = "update_thumb";
	public static final String CALL_BUILD_FOLDERINFO = "build_folder";

	public static final String SUCCESS = "success";

	/**
	 * The ids run from 1 to 13 with no gaps or repeats, one for each of the thirteen names above.
	 */
	public static final int CALL_ID_REBUILD_DB = 1;
	public static final int CALL_ID_REFRESH_PATH = 2;
	public static final int CALL_ID_STATUS_BUSY = 3;
	public static final int CALL_ID_STATUS_IDLE = 4;
	public static final int CALL_ID_COPY = 5;
	public static final int CALL_ID_MOVE = 6;
	public static final int CALL_ID_DELETE = 7;
	public static final int CALL_ID_DELETES = 8;
	public static final int CALL_ID_MKDIRS = 9;
	public static final int CALL_ID_BUILD_FOLDERINFO = 10;
	public static final int CALL_ID_DELETE_BY_ID = 11;
	public static final int CALL_ID_DELETES_BY_ID = 12;
	public static final int CALL_ID_UPDATE_THUMB = 13;
}
