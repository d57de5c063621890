/*
 * Opens an SQLite database whose tables are defined by DBBuilder objects, each creating, changing,
 * dropping and opening one table. On upgrade or downgrade the builders are asked in turn inside
 * one transaction, and unless all report success every table is dropped and created anew. On each
 * writable open the openTable hooks run in a transaction. AbsDBBuilder drops by table name and
 * reports failure for version changes, so a subclass that does not override them gets a rebuild.
 */
package com.android.midrive.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String LOG_TAG = "DatabaseHelper";
	
	private final Context mContext;
	private final int mDbVersion;
	private final DBBuilder[] mBuilders;
	
	public DatabaseHelper(Context context, String name, int version, DBBuilder... builders) {
		super(context, name, null, version);
		mContext = context;
		mDbVersion = version;
		mBuilders = builders;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (mBuilders != null) {
			for (DBBuilder builder : mBuilders) {
				Log.d(LOG_TAG, "createTable: " + builder.getTableName());
				builder.createTable(mContext, db);
			}
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// newVer reaches mDbVersion only when all builders report success; otherwise the check
		// below rebuilds.
		int newVer = oldVersion;
		if (newVer < mDbVersion) {
			boolean result = true;
			db.beginTransaction();
			try {
				for (DBBuilder builder : mBuilders) {
					// After one builder fails, the && stops later builders' updateTable from being
					// called, and result stays false.
					if (result && builder.updateTable(db, oldVersion, newVersion)) {
						result = true;
					} else {
						result = false;
					}
				}
				if (result) {
					newVer = mDbVersion;
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				// An SQLException leaves newVer at oldVersion, so the tables are dropped and
				// rebuilt.
				Log.e(LOG_TAG, "Update DB failed.", e);
			} finally {
				db.endTransaction();
			}
		}
		if (newVer != mDbVersion && mBuilders != null) {
			Log.w(LOG_TAG, "Destroying all old data.");
			for (DBBuilder builder : mBuilders) {
				builder.dropTable(db);
			}
			// Example: going from version 2 to 3 with a builder left on the AbsDBBuilder default,
			// which returns false, drops every table and recreates it empty.
			onCreate(db);
		}
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		int newVer = oldVersion;
		// Follows onUpgrade, calling downgradeTable on each builder instead.
		if (newVer > mDbVersion) {
			boolean result = true;
			db.beginTransaction();
			try {
				for (DBBuilder builder : mBuilders) {
					if (result && builder.downgradeTable(db, oldVersion, newVersion)) {
						result = true;
					} else {
						result = false;
					}
				}
				if (result) {
					newVer = mDbVersion;
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Update DB failed.", e);
			} finally {
				db.endTransaction();
			}
		}
		if (newVer != mDbVersion && mBuilders != null) {
			Log.w(LOG_TAG, "Destroying all old data.");
			for (DBBuilder builder : mBuilders) {
				builder.dropTable(db);
			}
			onCreate(db);
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		// Read-only databases skip the openTable hooks.
		if (db != null && !db.isReadOnly()) {
			db.beginTransaction();
			try {
				for (DBBuilder builder : mBuilders) {
					builder.openTable(db);
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Open Table failed.", e);
			} finally {
				db.endTransaction();
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * 数据库表结构构建器。
	 */
	public interface DBBuilder {
		
		/**
		 * 创建表。
		 * 
		 * @param context 上下文
		 * @param db      数据库
		 */
		void createTable(Context context, SQLiteDatabase db);
		
		/**
		 * 删除表。
		 * 
		 * @param db 数据库
		 */
		void dropTable(SQLiteDatabase db);
		
		/**
		 * 升级表。
		 * 
		 * @param db         数据库
		 * @param oldVersion 当前版本
		 * @param newVersion 目标版本
		 * @return 是否升级成功
		 */
		boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion);
		
		/**
		 * 降级表。
		 * 
		 * @param db         数据库
		 * @param oldVersion 当前版本
		 * @param newVersion 目标版本
		 * @return 是否降级成功
		 */
		boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion);
		
		/**
		 * 打开表。
		 * 
		 * @param db 数据库
		 */
		void openTable(SQLiteDatabase db);
		
		/**
		 * 获取表名。
		 * 
		 * @return 表名
		 */
		String getTableName();
		
	}
	
	public static abstract class AbsDBBuilder implements DBBuilder {
		
		private final String TABLE_NAME;
		
		protected AbsDBBuilder(String tableName) {
			this.TABLE_NAME = tableName;
		}
		
		@Override
		public void dropTable(SQLiteDatabase db) {
			// IF EXISTS lets the rebuild in onUpgrade run even when this table was never created.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}
		
		@Override
		public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
			return false;
		}
		
		@Override
		public boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
			return false;
		}
		
		@Override
		public void openTable(SQLiteDatabase db) {}
		
		@Override
		public String getTableName() {
			return TABLE_NAME;
		}
		
	}
}
