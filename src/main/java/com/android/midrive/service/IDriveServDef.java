/*
 * Shared string constants: the keys under which the host service registers its sub-services, the
 * names of internal events passed between them, and the keys of Intent extras that those events
 * and actions carry.
 */
package com.android.midrive.service;

public interface IDriveServDef {
	public static final String SERVICE_TRANSPORT = "transport";
	public static final String SERVICE_LOCAL_FILE = "local_file";
	public static final String SERVICE_FILEOPER = "file_oper";
	public static final String SERVICE_FILEINFO = "file_info";

	public static final String EVENT_NET_CHANGED = "MiDrive.CONNECTIVITY_CHANGE";
	public static final String EVENT_MOUNTED_STATE_CHANGED = "MiDrive.MOUNT_STATE";
	public static final String EVENT_ACCOUNT_LOGINED = "MiDrive.LOGINED";
	public static final String EVENT_ACCOUNT_LOGOUT = "MiDrive.LOGOUT";
	public static final String EVENT_START = "MiDrive.START";

	public static final String EVENT_TRY_STOP = "MiDrive.TRY_STOP";

	/**
	 * Put on a re-sent event to hold the platform or account action it was converted from.
	 */
	public static final String EXTRA_ORG_ACTION = "ORG_ACTION";
	/**
	 * Boolean extra read when an action is dispatched; when it is absent it counts as true, so a
	 * stop check is scheduled after the action.
	 */
	public static final String EXTRA_TRY_STOP = "TRY_STOP";

	public static final String EXTRA_ACCOUNT = "account";
	public static final String EXTRA_PACKAGE = "package";
	public static final String EXTRA_HAS_RESULT = "HAS_RESULT";
	public static final String EXTRA_INTENT = "INTENT";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_ID_MAP = "idMap";
}
