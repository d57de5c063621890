/*
 * Names the local index database, its version and its single table, plus the columns kept for each
 * entry: path, size, sha1, modification time, remote and check time; CONTENT_NAME reuses the table
 * name.
 */
package com.android.midrive.provider.data;

public interface ILocalDef {
	public static final String DATABASE = "local_index.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "local_index";

	public static final String CONTENT_NAME = TABLE_NAME;
	public static final String PATH = "path";
	public static final String SIZE = "size";
	public static final String SHA1 = "sha1";
	public static final String MODTIME = "modtime";
	public static final String REMOTE = "remote";
	public static final String CHECK_TIME = "checktime";
}
