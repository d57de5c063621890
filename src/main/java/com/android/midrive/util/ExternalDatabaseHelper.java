/*
 * Gives data access to a SQLite file that may sit on external storage, and closes the database
 * when that storage may have gone away. Each data method raises a shared lock count, refuses to
 * run when the file is missing and the external root is not writable, runs the operation, closes
 * the database on any SQLException and then lowers the count. Before 2.2 the database is closed
 * whenever the count falls back to zero. From 2.2 on it stays open, and a file observer started in
 * onOpen closes it on close events for ".android_secure" under the external root. A query keeps
 * its count until the returned cursor is closed.
 */
package com.android.midrive.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.util.FileObserverManager.AbsFileObserver;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class ExternalDatabaseHelper extends DatabaseHelper {
	private static final String LOG_TAG = "ExternalDatabaseHelper";
	
	/**
	 * Both close events, so a watched entry triggers a close whether it was opened for writing or
	 * only for reading.
	 */
	private static final int EVENT_FLAG = AbsFileObserver.CLOSE_WRITE | AbsFileObserver.CLOSE_NOWRITE; 
	
	private static final int MODE_INTERNAL = 0;
	private static final int MODE_EXTERNAL_LOWER = 1;		//<2.2
	private static final int MODE_EXTERNAL_NORMAL = 2;		//>=2.2
	
	private final int mMode;
	private final File mDBFile;
	private final File mFileRoot;
	private final AbsFileObserver mObserver;
	private final boolean mLockingEnabled;
	
	/**
	 * Counts operations in progress plus query cursors not yet closed; in the pre-2.2 mode the
	 * database is closed only when this falls back to zero.
	 */
	private AtomicInteger mLockNum = new AtomicInteger(0);
	
	public ExternalDatabaseHelper(Context context, File dbFile,
			int version, boolean lockingEnabled, DBBuilder... builders) {
		super(context, dbFile.getAbsolutePath(), version, builders);
		mDBFile = dbFile;
		mLockingEnabled = lockingEnabled;
		mMode = checkMode(dbFile);
		if(mMode == MODE_EXTERNAL_NORMAL){
			mFileRoot = Environment.getExternalStorageDirectory();
			mObserver = new AbsFileObserver(mFileRoot.getAbsolutePath(), EVENT_FLAG) {
				@Override
				public void onEvent(int event, String path) {
					Log.v(LOG_TAG, "Event: " + event + ", Path: " + path);
					// The observer watches the external root, so path is relative to it, and only
					// the ".android_secure" entry directly under that root matches.
					if((event & EVENT_FLAG) != 0
							&& TextUtils.equals(".android_secure", path)){
						//Close the database on events for the .android_secure dir.
						close();
					}
				}
			};
		}else{
			mObserver = null;
			mFileRoot = null;
		}
	}
	
	public ExternalDatabaseHelper(Context context, File dbFile,
			int version, DBBuilder... builders) {
		this(context, dbFile, version, true, builders);
	}
	
	/**
	 * A null file, or a file outside the external storage directory, stays internal and gets
	 * neither an observer nor the missing-file guard.
	 */
	private static int checkMode(File file){
		int mode = MODE_INTERNAL;
		if(file != null){
			final File exRoot = Environment.getExternalStorageDirectory();
			if(FileUtils.isChildPath(exRoot.getAbsolutePath(), file.getAbsolutePath())){
				mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? MODE_EXTERNAL_NORMAL : MODE_EXTERNAL_LOWER;
			}
		}
		return mode;
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Watching starts only on open, and close() stops it, so storage events are tracked only
		// while a database handle exists.
		db.setLockingEnabled(mLockingEnabled);
		if(mObserver != null){
			mObserver.startWatching();
		}
	}
	
	public synchronized void lock(){
		mLockNum.incrementAndGet();
	}
	
	public synchronized void unlock(){
		// For example, two overlapping inserts raise the count to 1 and then 2; the first unlock
		// leaves 1, and the second reaches 0 and closes in pre-2.2 mode. In the other modes the
		// handle stays open between calls.
		if(mLockNum.decrementAndGet() <= 0 && MODE_EXTERNAL_LOWER == mMode){
			close();
		}
	}
	
	public long insert(String table, String nullColumnHack, ContentValues initialValues){
		lock();
		try {
			// mFileRoot is set only in the 2.2+ external mode. The thrown SQLiteDiskIOException is
			// an SQLException, so the catch below also closes the database before it is rethrown.
			if(mFileRoot != null && !mDBFile.exists() && !mFileRoot.canWrite()){
				throw new SQLiteDiskIOException("Target file not exist.");
			}
			final SQLiteDatabase db = getWritableDatabase();
			return db.insert(table, nullColumnHack, initialValues);
		} catch (SQLException e) {
			// Dropping the handle after a failure makes the next call reopen through
			// getWritableDatabase.
			close();
			throw e;
		} finally{
			unlock();
		}
	}
	
	public long replace(String table, String nullColumnHack, ContentValues initialValues){
		lock();
		try {
			if(mFileRoot != null && !mDBFile.exists() && !mFileRoot.canWrite()){
				throw new SQLiteDiskIOException("Target file not exist.");
			}
			final SQLiteDatabase db = getWritableDatabase();
			return db.replace(table, nullColumnHack, initialValues);
		} catch (SQLException e) {
			close();
			throw e;
		} finally{
			unlock();
		}
	}
	
	public int delete(String table, String whereClause, String[] whereArgs){
		lock();
		try {
			if(mFileRoot != null && !mDBFile.exists() && !mFileRoot.canWrite()){
				throw new SQLiteDiskIOException("Target file not exist.");
			}
			final SQLiteDatabase db = getWritableDatabase();
			return db.delete(table, whereClause, whereArgs);
		} catch (SQLException e) {
			close();
			throw e;
		} finally{
			unlock();
		}
	}
	
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs){
		lock();
		try {
			if(mFileRoot != null && !mDBFile.exists() && !mFileRoot.canWrite()){
				throw new SQLiteDiskIOException("Target file not exist.");
			}
			final SQLiteDatabase db = getWritableDatabase();
			return db.update(table, values, whereClause, whereArgs);
		} catch (SQLException e) {
			close();
			throw e;
		} finally{
			unlock();
		}
	}
	
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy){
		lock();
		// On success the cursor wrapper keeps the lock and releases it in its own close; a null
		// cursor or an exception releases it here instead.
		boolean suc = false;
		try {
			if(mFileRoot != null && !mDBFile.exists() && !mFileRoot.canWrite()){
				throw new SQLiteDiskIOException("Target file not exist.");
			}
			final SQLiteDatabase db = getReadableDatabase();
			Cursor query = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			if(query != null){
				query = new ExternalDatabaseCursor(query);
				suc = true;
			}
			return query;
		} catch (SQLException e) {
			close();
			throw e;
		} finally{
			if(!suc){
				unlock();
			}
		}
	}
	
	public void execSQL(String sql) throws SQLException{
		lock();
		try {
			if(mFileRoot != null && !mDBFile.exists() && !mFileRoot.canWrite()){
				throw new SQLiteDiskIOException("Target file not exist.");
			}
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(sql);
		} catch (SQLException e) {
			close();
			throw e;
		} finally{
			unlock();
		}
	}

	/**
	 * Stopping the observer first means no more event-driven closes until the next onOpen starts
	 * watching again.
	 */
	@Override
	public void close() {
		if(mObserver != null){
			mObserver.stopWatching();
		}
		Log.v(LOG_TAG, "Close DB:" + mDBFile);
		super.close();
	}
	
	/**
	 * Ties the lock taken in query to the cursor's lifetime; the closed flag makes sure repeated
	 * close calls unlock only once.
	 */
	private class ExternalDatabaseCursor extends CursorWrapper{
		private boolean closed = false;
		public ExternalDatabaseCursor(Cursor cursor) {
			super(cursor);
		}
		
		@Override
		public synchronized void close() {
			super.close();
			if(!closed){
				unlock();
				closed = true;
			}
		}
	}

}
