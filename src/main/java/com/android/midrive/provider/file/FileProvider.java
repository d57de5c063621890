/*
 * Serves the file part of a content provider over one SQLite database of tasks, folders and file
 * entities. It maps URIs under its authority to tables and to in-process file operations.
 * registerMatch allocates the match codes, and mMatchMap translates them back to local constants.
 * Each query, insert, update or delete then takes its table from mTableMap and notifies a URI
 * aimed at the affected folder. Other processes may query and insert folders only, and their
 * updates and deletes are ignored. call() is serialized by a lock and runs copy, move, delete,
 * mkdirs, rebuild and thumbnail work, which re-enters the CRUD methods and then recomputes
 * per-folder summaries.
 */
package com.android.midrive.provider.file;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.android.midrive.provider.AbsSubProvider;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.data.TypeDefine;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sub-provider whose methods receive the database and a global match code as arguments; nearly
 * every method first turns that code into a local constant through mMatchMap before switching on
 * it.
 */
public class FileProvider extends AbsSubProvider<MiDriveProvider> implements IFileDef {    

    // tasks query, insert, update, delete 
    private static final int TASK = 1; 
    // single task 
    private static final int TASK_ID = 2; 
    // folders info. query, insert
    private static final int FOLDER = 3; 
    // single folder info. update, delete 
    private static final int FOLDER_ID = 4; 
    // files info. query, insert, update, delete 
    private static final int ENTITY = 5; 
    // single file info. update, delete 
    private static final int ENTITY_ID = 6; 
    // files detail query, delete
    private static final int FILE = 7; 
    // single file detail
    private static final int FILE_ID = 8; 
    // get files/directory detail by path. query, delete
    private static final int PATH = 9; 
    
    /**
     * View-style codes with no table in mTableMap; getType reports a MIME type for them, but
     * query, insert, update and delete all reject them with an exception.
     */
    private static final int V_FILE_ALL = 10;
    private static final int V_FOLDER = 11;
    private static final int V_FILE = 12;
    
    private static final String LOG_TAG = "FileProvider";

    /**
     * Created on first use in registerSQLiteOpenHelper and closed and cleared in shutdown; the
     * call() helpers take writable and readable handles straight from it.
     */
    private DatabaseHelper mOpenHelper;
    private static final int PATHS_SIZE = 128;

    // the match rule
    private int MATCH_ID_FILE;
    /**
     * Global codes kept so internal helpers can call query, delete and bulkInsert directly with a
     * known code instead of matching a URI first.
     */
    private int MATCH_ID_PATH;
    private int MATCH_ID_FOLDER;
    private int MATCH_ID_ENTITY;
    /**
     * Global codes of entity and folder URIs handed out through getMatchForApplyBatch; it stays
     * null until registerMatch has run.
     */
    private int[] BATCH_ARRAY;
    /**
     * Global match code to local constant (TASK through V_FILE); an unregistered code yields
     * SparseIntArray's default 0, which no case handles, so it ends in the unknown-URI branches.
     */
    private final SparseIntArray mMatchMap = new SparseIntArray();
    /**
     * Local constant to table name; item and collection forms share one table, PATH reads the
     * files table, and the V_FILE codes have no entry.
     */
    private final SparseArray<String> mTableMap = new SparseArray<String>();

    
    /**
     * Method names accepted by call(), keyed to the CALL_ID constants; CALL_ARRAY is the same key
     * set, reported to the parent through getCallMethods.
     */
    private static final HashMap<String, Integer> CALL_MAP;
    private static final String[] CALL_ARRAY;    
    static {
        CALL_MAP = new HashMap<String, Integer>();
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
        CALL_MAP.put(CALL_REFRESH_PATH, CALL_ID_REFRESH_PATH);
        CALL_MAP.put(CALL_STATUS_BUSY, CALL_ID_STATUS_BUSY);
        CALL_MAP.put(CALL_STATUS_IDLE, CALL_ID_STATUS_IDLE);
        CALL_MAP.put(CALL_COPY, CALL_ID_COPY);
        CALL_MAP.put(CALL_MOVE, CALL_ID_MOVE);
        CALL_MAP.put(CALL_DELETE, CALL_ID_DELETE);
        CALL_MAP.put(CALL_DELETES, CALL_ID_DELETES);
        CALL_MAP.put(CALL_DELETE_ID, CALL_ID_DELETE_BY_ID);
        CALL_MAP.put(CALL_DELETES_ID, CALL_ID_DELETES_BY_ID);
        CALL_MAP.put(CALL_MKDIRS, CALL_ID_MKDIRS);
        CALL_MAP.put(CALL_BUILD_FOLDERINFO, CALL_ID_BUILD_FOLDERINFO);
        CALL_MAP.put(CALL_UPDATE_THUMB, CALL_ID_UPDATE_THUMB);
        
        CALL_ARRAY = new ArrayList<String>(CALL_MAP.keySet()).toArray(new String[CALL_MAP.size()]);
    }
    
    // Busy/idle state: bulk writes wait while the provider is marked busy.
    private final Object mLocker = new Object();
    /**
     * Set false by status_busy and back to true by status_idle or the delayed MSG_IDLE_TIMEOUT;
     * read and written only under mLocker.
     */
    private boolean mInIdle = true;
    // handler of the DB thread
    private Handler mHandler;
    private static final int MSG_IDLE_TIMEOUT = 1;
    /**
     * A busy mark lapses after 5000 ms unless renewed, so a caller that stops sending status_busy
     * holds up bulk writes for at most that long after its last call.
     */
    private static final long IDLE_TIMEOUT = 5000; 
    /**
     * Bulk loops commit and reopen their transaction whenever (i + 1) is a multiple of this; 450
     * rows are committed as 199, then 200, then the last 51 at the end.
     */
    private static final int BULK_SIZE = 200;

    /**
     * Serializes every call() invocation, so copy, move, delete, mkdirs and rebuild requests run
     * one at a time.
     */
    private final ReentrantLock mCallLock = new ReentrantLock();
    /**
     * Thread id of the last writer seen by checkWriter; -1 until the first write.
     */
    private long mWriterTid = -1;
    /**
     * Own process id, compared with the Binder calling pid to tell in-process callers from other
     * apps.
     */
    private final int mPid = android.os.Process.myPid();
    
    /**
     * Only table names are set here; the match codes depend on the begCode the parent passes later
     * to registerMatch.
     */
    public FileProvider(MiDriveProvider parent, String authority) {
    	super(parent, authority);
    	
    	mTableMap.put(TASK, "file_task");
    	mTableMap.put(TASK_ID, "file_task");
    	mTableMap.put(FOLDER, "folders");
    	mTableMap.put(FOLDER_ID, "folders");
    	mTableMap.put(ENTITY, "entities");
    	mTableMap.put(ENTITY_ID, "entities");
    	mTableMap.put(FILE, "files");
    	mTableMap.put(FILE_ID, "files");
    	mTableMap.put(PATH, "files");
    }
    
    
	/**
	 * Each global code is the local constant plus begCode - TASK; with begCode 20, TASK becomes
	 * 20, PATH 28 and V_FILE 31. The returned 12 tells the parent that codes begCode through
	 * begCode + 11 are taken. Every code also goes into mMatchMap so the CRUD methods can switch
	 * on local constants.
	 */
	@Override
	protected int registerMatch(UriMatcher urimatch, int begCode) {
		int countId = 0;
		// match codes are allocated from begCode on
		int base = begCode - TASK;
		
        urimatch.addURI(mAuthority, "task", TASK + base);
        urimatch.addURI(mAuthority, "task/#", TASK_ID + base);

        MATCH_ID_FOLDER = FOLDER + base;
        urimatch.addURI(mAuthority, "folder", MATCH_ID_FOLDER);
        urimatch.addURI(mAuthority, "folder/#", FOLDER_ID + base);

        MATCH_ID_ENTITY = ENTITY + base;
        urimatch.addURI(mAuthority, "entity", MATCH_ID_ENTITY);
        urimatch.addURI(mAuthority, "entity/#", ENTITY_ID + base);

        MATCH_ID_FILE = FILE + base;
        urimatch.addURI(mAuthority, "file", MATCH_ID_FILE);
        urimatch.addURI(mAuthority, "file/#", FILE_ID + base);

        MATCH_ID_PATH = PATH + base;
        urimatch.addURI(mAuthority, "path", MATCH_ID_PATH);
        StringBuilder sb = new StringBuilder("path");
        for (int i = 0; i < PATHS_SIZE; i++) {
            sb.append("/*");
            urimatch.addURI(mAuthority, sb.toString(), MATCH_ID_PATH);
        }
        
        urimatch.addURI(mAuthority, "v_file", V_FILE_ALL + base);
        urimatch.addURI(mAuthority, "v_file/#", V_FOLDER + base);
        urimatch.addURI(mAuthority, "v_file/#/#", V_FILE + base);
        
        BATCH_ARRAY = new int[] {MATCH_ID_ENTITY, ENTITY_ID + base,
        		MATCH_ID_FOLDER, FOLDER_ID + base};

        mMatchMap.put(base + TASK, TASK);
        mMatchMap.put(base + TASK_ID, TASK_ID);
        mMatchMap.put(MATCH_ID_FOLDER, FOLDER);
        mMatchMap.put(base + FOLDER_ID, FOLDER_ID);
        mMatchMap.put(MATCH_ID_ENTITY, ENTITY);
        mMatchMap.put(base + ENTITY_ID, ENTITY_ID);
        mMatchMap.put(MATCH_ID_FILE, FILE);
        mMatchMap.put(base + FILE_ID, FILE_ID);
        mMatchMap.put(MATCH_ID_PATH, PATH);
        mMatchMap.put(base + V_FILE_ALL, V_FILE_ALL);
        mMatchMap.put(base + V_FOLDER, V_FOLDER);
        mMatchMap.put(base + V_FILE, V_FILE);
        countId = 12;
		return countId;
	}


	/**
	 * Every registered code, view codes included, is mapped to the one shared DatabaseHelper,
	 * built once with the folder, entity, task and file table builders.
	 */
	@Override
	protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> out) {
		DatabaseHelper helper = mOpenHelper;
		if (helper == null) {
			helper = mOpenHelper = new DatabaseHelper(mContext,
									   "midrive_file.db", DB_VERSION,
									   MiFolder.BUILDER, 
									   MiEntity.BUILDER,
									   DBTask.BUILDER, 									   
									   MiFile.BUILDER);
		}
		int count =  mMatchMap.size();
		for (int i = 0; i < count; ++i) {
			int code = mMatchMap.keyAt(i);
			out.put(code, helper);
		}
	}


	@Override
	protected String[] getCallMethods() {
		return CALL_ARRAY;
	}

	/**
	 * The global code is translated first; only the entity and folder collection URIs take the
	 * chunked bulkInsert path.
	 */
	@Override
	protected boolean isSupportBulkInsert(int match) {
		match = mMatchMap.get(match);
		return match == ENTITY || match == FOLDER;
	}

	/**
	 * Idle timeouts are handled on the DB thread's looper, so the delayed message that stateIdle
	 * posts flips mInIdle back on that thread rather than the caller's.
	 */
	@Override
	protected void onCreate() {
		super.onCreate();
        DBThread t = DBThread.startThread();
        mHandler = new Handler(t.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                	case MSG_IDLE_TIMEOUT: {
                		stateIdle(true);
                		break;
                	}
                	
                	default:
                		super.handleMessage(msg);
                }
            }
        };		
	}

    /**
     * Going idle cancels any pending timeout; going busy removes it and posts a fresh one 5 s out,
     * so repeated busy calls keep pushing the deadline back. The flag changes under the same lock
     * that waitForIdle reads.
     */
    private void stateIdle(boolean idle) {
    	synchronized (mLocker) {
    		if (idle) {
    			mHandler.removeMessages(MSG_IDLE_TIMEOUT);
    		} else {
    			mHandler.removeMessages(MSG_IDLE_TIMEOUT);
    	    	mHandler.sendMessageDelayed(
    	    			mHandler.obtainMessage(MSG_IDLE_TIMEOUT), IDLE_TIMEOUT);    			
    		}
    		mInIdle = idle;
    	}
    }
    
    /**
     * Polls mInIdle every 100 ms until it is true, but only when the current Binder caller is this
     * process; a call serving another process returns at once. An interrupt is logged and polling
     * goes on.
     */
    private void waitForIdle() {
    	boolean innerCall = isCallingFromSelf();
    	boolean needWait = true;
    	while (needWait && innerCall) {
    		synchronized (mLocker) {
	    		if (!mInIdle) {
	    			needWait = true;
	    		} else {
	    			needWait = false;
	    		}				
			}
    		if (needWait) {
	    		try {
	    		Thread.sleep(100);
	    		} catch (InterruptedException e) {
	    			Log.w(LOG_TAG, "Sleep Thread failed.", e);
	    		}
    		} else {
    			break;
    		}
    	}
    }
    
    /**
     * A missing refresh rule counts as AUTO. Any rule except NOT_DO starts MiDriveService with a
     * refresh action carrying the request URI, so a path query can trigger a background rescan.
     */
    private void checkNeedRefresh(FileReq req) {
    	 FileReq.ActionRule refresh = req.refresh;
    	 if (refresh == null) {
    		 refresh = FileReq.ActionRule.AUTO;
    	 }
    	if (!FileReq.ActionRule.NOT_DO.equals(refresh)) {
    		Context cxt = mContext;
			Intent i = new Intent(cxt, MiDriveService.class);
    		i.setAction("IFileInfoService.REFRESH");
    		i.setData(req.uri);
    		cxt.startService(i);
    	}   	
    }
    
	@Override
	protected int[] getMatchForApplyBatch() {
		return BATCH_ARRAY;
	}


	/**
	 * Clearing mOpenHelper lets a later registerSQLiteOpenHelper call build a new helper instead
	 * of reusing a closed one.
	 */
	@Override
	protected void shutdown() {
		super.shutdown();
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
	}


	/**
	 * PATH URIs are parsed so that a request with both depth bounds zero describes one item and
	 * any other range a directory; depthFrom 0 and depthTo 0 give the item type, while 0 and 1
	 * give the dir type.
	 */
	@Override
	public String getType(Uri uri, int match) {
        String type;
        switch (mMatchMap.get(match)) {
            case TASK: {// Get all the task.
                type = DIR_BASE_TYPE + "task";
                break;
            }
            case TASK_ID: // Get a particular task.
                type = ITEM_BASE_TYPE + "task";
                break;
         
            case FOLDER: // Get folders
            	type = DIR_BASE_TYPE + "folder";
            	break;
            	
            case FOLDER_ID: 
            	type = ITEM_BASE_TYPE + "folder";
            	break;
            	
            case ENTITY: 
            	type = DIR_BASE_TYPE + "entity";
            	break;
            	
            case ENTITY_ID: // Get a particular entity
            	type = ITEM_BASE_TYPE + "entity";
            	break;
            	
            case FILE: // Get all files
            	type = DIR_BASE_TYPE + "file";
            	break;
            	
            case FILE_ID: // Get a particular file
            	type = ITEM_BASE_TYPE + "file";
            	break;
            	
            case PATH: {
                FileReq req = new FileReq(uri);
                if ((req.depthFrom | req.depthTo) == 0) {// Get a particular file
                	type = ITEM_BASE_TYPE + "file";
                } else { // Get all the folders/files
                	type = DIR_BASE_TYPE + "file";
                }
                break;
            }
            
            case V_FILE_ALL: 
            case V_FOLDER: 
            	type = DIR_BASE_TYPE + "file";
            	break;
            	
            case V_FILE: 
            	type = ITEM_BASE_TYPE + "file";
            	break;
            	
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri
                		+ " from (" + mContext.getPackageName() + ":" + LOG_TAG + ')');
        }
        
		return type;
	}


	@Override
	protected Cursor query(SQLiteDatabase db, int match, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
        Cursor c;
        long id;
        int matchType = mMatchMap.get(match);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
    	// Null only for the V_FILE codes, which throw below before the builder is used.
    	String tableName = mTableMap.get(matchType);
    	if (tableName != null) {
    		qb.setTables(tableName);
    	}
    
        switch (matchType) {
            case TASK: { // Get all tasks
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TASK_ID: { // Get a particular task.
                id = ContentUris.parseId(uri);
                // The id comes from ContentUris.parseId as a long, so only digits enter the SQL
                // text; it is joined with any caller selection through SQLUtility.and.
                selection = SQLUtility.and("_id=" + id, selection); 
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case FOLDER: { // Get all folders
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case FOLDER_ID: { // Get a particular folder.
                id = ContentUris.parseId(uri);
                // Folder rows are filtered by fid, not _id, unlike the task and entity item URIs.
                selection = SQLUtility.and("fid=" + id, selection); 
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case ENTITY: { // Get all entities
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case ENTITY_ID: { // Get a particular entity.
                id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id=" + id, selection); 
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case FILE: { // Get all files
            	// The caller's projection goes through MiFile.transformProjection before it
            	// reaches the files table.
            	String[] proj = MiFile.transformProjection(projection);
                c = qb.query(db, proj, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case FILE_ID: { // Get a particular file.
            	// compute column
                id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id=" + id, selection); 
            	String[] proj = MiFile.transformProjection(projection);
                c = qb.query(db, proj, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH: {
                // FileReq decodes the path and depth range from the URI; after computeQuery its
                // projection, selection, arguments and limit replace the caller's values in the
                // query.
                FileReq req = new FileReq(uri);
                req.computeQuery(mResolver, projection, selection, selectionArgs, false);
                c = qb.query(db, req.getProjection(), req.getSelection(), req.getSelectionArgs(), 
            			null, null, sortOrder, req.getLimit());
                FileReq.ActionRule notifyRule = req.notifyByUri;
				// Java precedence groups this as (outside caller and rule not NOT_DO) or rule
				// FORCE, so in-process queries register a notification URI only when forced.
				if (!isCallingFromSelf() && notifyRule != FileReq.ActionRule.NOT_DO
						|| notifyRule == FileReq.ActionRule.FORCE) {
					Uri notifyUri = req.getNotifyUri(mResolver, c);
					Log.d(LOG_TAG, "Set notify uri:" + notifyUri);
                    c.setNotificationUri(mResolver, notifyUri);
                }

                // Every PATH query, internal helper queries included, goes through the refresh
                // check after its cursor is built.
                checkNeedRefresh(req);
                break;
            }
            
            case V_FILE_ALL:
            case V_FOLDER:
            case V_FILE: {
                throw new IllegalArgumentException("URI not support insert: " + uri);
            }
            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri
                		+ " from (" + mContext.getPackageName() + ":" + LOG_TAG + ')');
            }
        }
        
        return c;
	}


	/**
	 * For callers from other processes, any URI other than the folder collection returns null
	 * without an error. Rows go in with CONFLICT_IGNORE, so a conflicting row gives no URI and,
	 * since id is not positive, no notification.
	 */
	@Override
	protected Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
		int matchType = mMatchMap.get(match);
		// support call from outside.
		if (!isCallingFromSelf() && matchType != FOLDER) {
			return null;
		} 
		
        long id = -1;
        String table = null;
        Uri retUrl = null;
        Uri notifyUri = uri;
        boolean ignoreNotify = false;
        table = mTableMap.get(matchType);
        switch (matchType) {
            case TASK:
            case FOLDER:
            case ENTITY: {
                id = SQLUtility.insertWithOnConflict(db, table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id > 0) {
                    retUrl = ContentUris.withAppendedId(uri, id);
                }
                // Entity inserts notify the URI built from the row's folder_id and new id instead
                // of the request URI.
                if (matchType == ENTITY) {
                	checkWriter();
                	Long folderId = values.getAsLong("folder_id");
                	notifyUri = MiFile.generateNotifyUri(folderId, id);
                }
                
                if (matchType == FOLDER) {
                	// New folder rows are also registered in the shared folder map under their
                	// parent path and row id.
                	checkWriter();
                	MiFolder.FolderMap map = MiFolder.getMap(mResolver);
                	String parent = values.getAsString("parent");
                	map.add(parent, (int)id);
                }
                
                if (id > 0 && notifyUri != null  && !ignoreNotify) {
                	mResolver.notifyChange(notifyUri, null, false);
                	Log.d(LOG_TAG, "Insert notify Data Changed. uri:" + notifyUri);
                }
                break;
            }
        	case TASK_ID:
            case FOLDER_ID:
            case ENTITY_ID:
            case FILE:
            case FILE_ID:
            case PATH: 
            case V_FILE_ALL:
            case V_FOLDER:
            case V_FILE: {
                throw new IllegalArgumentException("URI not support insert: " + uri);
            }
            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri
                		+ " from (" + mContext.getPackageName() + ":" + LOG_TAG + ')');
            }
        }
        return retUrl;

	}


	/**
	 * Callers from other processes get 0 and nothing changes. After the switch, a positive count
	 * notifies the request URI, or the folder's URI for entity updates.
	 */
	@Override
	protected int update(SQLiteDatabase db, int match, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		int retCount = 0;
		// only support call from inner
		if (!isCallingFromSelf()) {
			return retCount;
		}
		
		Uri notifyUri = uri;
		boolean ignoreNotify = false;
		
		int matchType = mMatchMap.get(match);
		String table = mTableMap.get(matchType);
		long id;
		switch (matchType) {
		case TASK: { // Get all tasks
			retCount = db.update(table, values, selection, selectionArgs);
			break;
		}
		case TASK_ID: { // Get a particular task.
            id = ContentUris.parseId(uri);
            selection = SQLUtility.and("_id=" + id, selection); 
			
			retCount = db.update(table, values, selection, selectionArgs);
			break;
		}
		// A successful folder update that sets parent is mirrored into the folder map, so map
		// lookups match the table.
		case FOLDER_ID: {
        	checkWriter();
			id = ContentUris.parseId(uri);
			// folders with id <= 3 are not updated
			if (id <= MiFolder.CORE_SIZE) {
				break;
			}
            selection = SQLUtility.and("fid=" + id, selection); 
			
			retCount = db.update(table, values, selection, selectionArgs);
			String parentPath = values.getAsString("parent");
			if (retCount > 0 && parentPath != null) {
				MiFolder.FolderMap map = MiFolder.getMap(mResolver);
				map.update((int)id, parentPath);
			}
			break;
		}
		case ENTITY_ID: { // Get a particular entity.
            id = ContentUris.parseId(uri);
            selection = SQLUtility.and("_id=" + id, selection); 
            // Fall through.
		}
		case ENTITY: { // Get all entities
			retCount = db.update(table, values, selection, selectionArgs);
			
			checkWriter();
			Long folderId = values.getAsLong("folder_id");
			// Only the single-entity form can look up its folder when the values carry no
			// folder_id; a collection update without folder_id passes null to generateNotifyUri.
			if (folderId == null && matchType == ENTITY_ID) {
				// look up the folder of the updated entity
				id = ContentUris.parseId(uri);
				Cursor c = null;
				try {
					// Re-enters query with the same match, which for ENTITY_ID adds the _id filter
					// again; the folder is read after the update, so it is the row's current
					// folder.
					c = query(db, match, uri, null, "_id=" + id, null, null);
					if (c != null && c.moveToFirst()) {
						folderId = c.getLong(c.getColumnIndex("folder_id"));
					}
				} finally {
					MoreCloseables.closeQuietly(LOG_TAG, c);
				}
			}
			notifyUri = MiFile.generateNotifyUri(folderId, null);
			break;
		}
		
		case FOLDER:
		case FILE:
		case FILE_ID:
		case PATH:
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE: {
            throw new IllegalArgumentException("URI not support update: " + uri);
		}
		
		default: {
            throw new IllegalArgumentException("Unknown URI: " + uri
            		+ " from (" + mContext.getPackageName() + ":" + LOG_TAG + ')');
		}
		}

        if (retCount > 0 && notifyUri != null && !ignoreNotify) {
        	mResolver.notifyChange(notifyUri, null, false);
        	Log.d(LOG_TAG, "Update notify Data Changed. uri:" + notifyUri);
        }
        
		return retCount;
	}


	/**
	 * Callers from other processes get 0. Every entity and file form deletes from the entities
	 * table, and PATH deletes use the selection FileReq computes.
	 */
	@Override
	protected int delete(SQLiteDatabase db, int match, Uri uri,
			String selection, String[] selectionArgs) {
		int retCount = 0;
		if (!isCallingFromSelf()) {
			return retCount;
		}
		
		int matchType = mMatchMap.get(match);
		String table = mTableMap.get(matchType);
		Uri notifyUri = uri;
		boolean ignoreNotify = false;
		long id = 0;
		
		switch (matchType) {
		case TASK: { // Get all tasks
			retCount = db.delete(table, selection, selectionArgs);
			break;
		}
		
		case TASK_ID: { // Get a particular task.
            id = ContentUris.parseId(uri);
            selection = SQLUtility.and("_id=" + id, selection); 
			
			retCount = db.delete(table, selection, selectionArgs);
			break;
		}
		
		case FOLDER: {
            throw new IllegalArgumentException("URI not support delete: " + uri);
		}
		case FOLDER_ID: {
        	checkWriter();
			id = ContentUris.parseId(uri);
			// folders with id <= 3 are not deleted
			if (id <= MiFolder.CORE_SIZE) {
				break;
			}
            selection = SQLUtility.and("fid=" + id, selection); 
			
			retCount = db.delete(table, selection, selectionArgs);
			// The folder map entry is removed only when a row was actually deleted.
			if (retCount > 0) {
				MiFolder.FolderMap map = MiFolder.getMap(mResolver);
				map.remove((int) id);
			}
			break;
		}
		case ENTITY_ID:
		case FILE_ID: { // Get a particular entity.
            id = ContentUris.parseId(uri);
            selection = SQLUtility.and("_id=" + id, selection); 				
            // Fall Through.
		}
		case ENTITY:
		case FILE: {
			checkWriter();			
			// The distinct folder ids of the rows about to go are collected first, since they
			// cannot be read after the delete. One folder gives a folder-specific notify URI;
			// several or none give the one built from nulls. Without a selection no query runs and
			// the set stays empty.
			HashSet<Long> folderIds = new HashSet<Long>();
			
			if (selection != null) {
				Cursor c = query(db, match, uri, null, selection, selectionArgs, null);
				if (c != null) {
					try {
						for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
							folderIds.add(c.getLong(c.getColumnIndex("folder_id")));
						}						
					} finally {
						MoreCloseables.closeQuietly(LOG_TAG, c);
					}
	
				}
			}
			
			if (folderIds.size() == 1) {
				notifyUri = MiFile.generateNotifyUri(folderIds.iterator().next(), null);
			} else {
				notifyUri = MiFile.generateNotifyUri(null, null);
			}
			
			retCount = db.delete("entities", selection, selectionArgs);
			break;
		}
		case PATH: {
			checkWriter();			
            FileReq req = new FileReq(uri);

			// Passing true asks computeQuery for the delete form of its selection; the notify URI
			// is then derived without a cursor.
			req.computeQuery(mResolver, null, selection, selectionArgs, true);
			retCount = db.delete("entities", req.getSelection()
					, req.getSelectionArgs());				
			notifyUri = req.getNotifyUri(mResolver, null);
			break;
		}
		
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE: {
            throw new IllegalArgumentException("URI not support delete: " + uri);
		}

		default:
			// This is an unknown URI.
            throw new IllegalArgumentException("Unknown URI: " + uri
            		+ " from (" + mContext.getPackageName() + ":" + LOG_TAG + ')');
		}
		
        if (retCount > 0 && notifyUri != null && !ignoreNotify) {
        	mResolver.notifyChange(notifyUri, null, false);
        	Log.d(LOG_TAG, "Delete notify Data Changed. uri:" + notifyUri);
        } 
		
		return retCount;
	}

	/**
	 * Only the folder and entity collections are handled; any other match returns 0 and sends no
	 * notification.
	 */
	@Override
	public int bulkInsert(SQLiteDatabase db, int match, Uri uri,
			ContentValues[] values) {
		int matchType = mMatchMap.get(match);
		int count = 0;
		Uri notifyUri = null;
		switch (matchType) {
			case FOLDER: {
				checkWriter();
				int size = values.length;
				// Filled with -1 so rows that were not inserted stay marked; bulkInsertFolder
				// writes each new row id at the same index as its values.
				int[] rowIds = new int[size];
				Arrays.fill(rowIds, -1);
				count = bulkInsertFolder(db, values, rowIds);

				if (count > 0) {
					// Parent paths are read per index, and a failure leaves null there; paths and
					// row ids reach the folder map as parallel arrays.
					String[] paths = new String[size];
					for (int i = 0; i < size; i++) {
						try {
							paths[i] = values[i].getAsString("parent");
						} catch (Exception t) {
							Log.w(LOG_TAG, "set folder paths ", t);
						}
					}

					MiFolder.FolderMap map = MiFolder.getMap(mResolver);
					map.addAll(paths, rowIds);
				}
				break;
			}
			
			case ENTITY: {
				checkWriter();
				
				HashSet<Long> folderIds = new HashSet<Long>();
				long beg = System.currentTimeMillis();
				count = bulkInsertEntity(db, values, folderIds);
				
				long end = System.currentTimeMillis();
				Log.v(LOG_TAG, String.format("bulkInsert durration=%d, count:%d, uri:%s", end - beg, values.length, uri));					

				if (count > 0) {
					// Same rule as entity deletes: one affected folder gets its own notify URI,
					// anything else the one built from nulls.
					if (folderIds.size() == 1) {
						notifyUri = MiFile.generateNotifyUri(folderIds.iterator().next(), null);
					} else {
						notifyUri = MiFile.generateNotifyUri(null, null);
					}
				}
				break;
			}
		}
		
		if (count > 0 && notifyUri != null) {
			mResolver.notifyChange(notifyUri, null);
			Log.d(LOG_TAG, "BulkInsert notify Data Changed. uri:" + notifyUri);
		}
		
		return count;
	}

	/**
	 * Each row catches its own exception, so a bad row is logged and skipped while the rest go in.
	 * A SQLException outside the per-row catch resets the count to 0. Rows from chunks already
	 * committed stay in the table either way.
	 */
	private int bulkInsertFolder(SQLiteDatabase db, ContentValues[] values, int[] rowIds) {
		int count = 0;

		waitForIdle();
		db.beginTransaction();
		DatabaseUtils.InsertHelper ih = null;
		try {
			ih = new DatabaseUtils.InsertHelper(db, "folders");
			for (int i = 0; i < values.length; i++) {
				if ((i + 1) % BULK_SIZE == 0) {
					db.setTransactionSuccessful();
					db.endTransaction();
					waitForIdle();
					db.beginTransaction();
				}
				ContentValues cv = values[i];

				try {
					long rowId = ih.insert(cv);
					if (rowId > 0) {
						rowIds[i] = (int) rowId;
						count++;
					}
				} catch (Exception t) {
					Log.w(LOG_TAG, "Meet exception when insert folder", t);
				}
			}

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			count = 0;
			
			Log.e(LOG_TAG, "Insert DB failed.", e);
		} finally {
			db.endTransaction();
			if (ih != null) {
				ih.close();
			}
		}
		return count;
	}
    
	/**
	 * Uses replace rather than insert, so a row clashing with an existing key overwrites it. Each
	 * replaced row adds its folder_id to the caller's set for notification. A SQLException zeroes
	 * the count, though earlier chunks are already committed.
	 */
	private int bulkInsertEntity(SQLiteDatabase db, ContentValues[] values, HashSet<Long> folderIds) {
		int count = 0;
		
		waitForIdle();

		db.beginTransaction();
		
		DatabaseUtils.InsertHelper ih = null;
		try {
		    ih = new DatabaseUtils.InsertHelper(db, "entities");
		    for (int i = 0; i < values.length; ++i) {
			    if ((i + 1) % BULK_SIZE == 0) {
					db.setTransactionSuccessful();
					db.endTransaction();
					waitForIdle();
					db.beginTransaction();
		    	}
			    
		    	ContentValues cv = values[i];
				if (ih.replace(cv) > 0) {
					long folderId = cv.getAsLong("folder_id");
					folderIds.add(folderId);
		    		count++;
		    	}
		    }
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			count = 0;
			Log.e(LOG_TAG, "Insert DB failed.", e);
		} finally {
			db.endTransaction();
			if (ih != null) {
				ih.close();
			}
		}
				
		return count;
	}

	/**
	 * Each result is stored at i + off, so back references in later operations see earlier
	 * results; without a result array a fresh one with offset 0 is made. A transaction is opened
	 * only for two or more operations and is committed every BULK_SIZE steps. The final commit
	 * happens only if the loop finished, so an exception rolls back just the open chunk.
	 */
	@Override
	protected ContentProviderResult[] applyBatch(SQLiteDatabase db,
			ArrayList<ContentProviderOperation> operations,
			ContentProviderResult[] result, int off)
			throws OperationApplicationException {
		final ContentProvider parent = mParent;
		int size = operations.size();
		int i = 0;		
		if (result == null) {
			result = new ContentProviderResult[size];
			off = 0;
		}

		long beg = System.currentTimeMillis();
		
		if (size > 1) {
			db.beginTransaction();
		}
		try {
			for (i = 0; i < size; i++) {
				if ((i + 1) % BULK_SIZE == 0) {
					db.setTransactionSuccessful();
					db.endTransaction();
					waitForIdle();
					db.beginTransaction();
				}					
				// Applied against the parent provider, with the shared result array and the
				// absolute index for back references.
				result[i + off] = operations.get(i).apply(parent, result, i + off);
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "DB applyBatch failed.", e);
			throw e;
		} finally {
			if (size > 1) {
				if (i == size) {
					db.setTransactionSuccessful();					
				}
				db.endTransaction();
			}
		}

		long end = System.currentTimeMillis();
		Log.v(LOG_TAG, String.format("applyBatch durration=%d, count:%d", end - beg, operations.size()));					
		
		return result;
	}


	/**
	 * The helpers dispatched here all return null, so b is non-null only when super.call handles
	 * the request.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle b = null;
		mCallLock.lock();
		try {
			int callId;
    		callId = CALL_MAP.get(method);
			switch (callId) {
				case CALL_ID_REBUILD_DB: { // rebuild
					b = rebuildDB();
					break;
				}
				case CALL_ID_REFRESH_PATH: { // refresh_path
					if (!TextUtils.isEmpty(arg)) {
						b = refreshPath(arg);
					}						
					break;
				}
				
				case CALL_ID_STATUS_BUSY: { // status_busy
					stateIdle(false);
					break;
				}
				case CALL_ID_STATUS_IDLE: { // status_idle
					stateIdle(true);
					break;
				}
				case CALL_ID_COPY: { // copy
					String src = arg;
					String dstDir = extras == null ? null : extras.getString("des_dir");
					String dstName = extras == null ? null : extras.getString("des_name");
					// Copy needs a source plus at least one of destination folder and name; copy
					// fills the missing one from the source's parent or name.
					if (!TextUtils.isEmpty(src) && (!TextUtils.isEmpty(dstDir) || !TextUtils.isEmpty(dstName))) {
						// "des_id" maps destination paths to IDMap entries whose file and parent
						// ids are applied to the copied rows.
						HashMap<String, IDMap> dstMap = extras == null ? null
								: (HashMap<String, IDMap>) extras.getSerializable("des_id");
						b = copy(src, dstDir, dstName, dstMap);
					}
					break;
				}
				case CALL_ID_MOVE: { // move
					String src = arg;
					String dstDir = extras == null ? null : extras.getString("des_dir");
					String dstName = extras == null ? null : extras.getString("des_name");
					
					if (!TextUtils.isEmpty(src) && (!TextUtils.isEmpty(dstDir) || !TextUtils.isEmpty(dstName))) {
						b = move(src, dstDir, dstName);
					}
					break;
				}
				case CALL_ID_DELETE: { // delete
					String src = arg;					
					if (!TextUtils.isEmpty(src)) {
						b = delete(src);
					}
					break;
				}
				
				case CALL_ID_DELETES_BY_ID: { // deletes_id
					ArrayList<String> list = extras == null ? null : extras.getStringArrayList("ids");
					
					if (list != null) {
						b = deletesId(list);
					}
					break;
				}
				case CALL_ID_DELETE_BY_ID: { // delete_id
					String src = arg;
				
					if (!TextUtils.isEmpty(src)) {
						b = deleteId(src);
					}
					break;
				}
				
				case CALL_ID_DELETES: { // deletes
					ArrayList<String> list = extras == null ? null : extras.getStringArrayList("files");
					if (list != null) {
						b = deletes(list);
					}
					break;
				}
				
				case CALL_ID_MKDIRS: { // mkdir
					String src = arg;
					if (!TextUtils.isEmpty(src)) {
						HashMap<String, IDMap> map = extras == null ? null
								: (HashMap<String, IDMap>) extras.getSerializable("des_id");
						b = mkdirs(src, map);
					}
					// Fall through: also rebuild the folders listed in "files".
				}
				case CALL_ID_BUILD_FOLDERINFO: { // build_folder
					Collection<String> paths = null;
					if (extras != null) {
						paths = extras.getStringArrayList("files");
					}
					
					if (paths != null) {
						b = rebuildFolderInfos(paths);						
					}
					break;
				}

				case CALL_ID_UPDATE_THUMB: { // update_thumb
					HashMap<String, String> map = extras == null ? null :
											(HashMap<String, String>) extras.getSerializable("des_id");
									
					b = updateThumb(map);
					break;
				}
				
				default : {
					b = super.call(method, arg, extras);
				}
			}
		} finally {
			mCallLock.unlock();
		}
		
		return b;
	}
	
	/**
	 * Outside a Binder transaction getCallingPid returns this process's pid, so direct calls from
	 * the provider's own code also count as self; 0 is accepted too.
	 */
	private boolean isCallingFromSelf() {
        int cpid = Binder.getCallingPid();
        return cpid == 0 || cpid == mPid;
	}

    /**
     * Records the thread doing writes; a switch to another thread is logged with a stack trace,
     * but the write still proceeds.
     */
    private void checkWriter() {
        Thread th = Thread.currentThread();
        long curTid = th.getId();        
        if (mWriterTid != curTid) {
            if (mWriterTid != -1) {
                Exception e = new Exception();
                Log.w(LOG_TAG, "DB Write thread is changed. " + th, e);
            }
            mWriterTid = curTid;
        }
    }
    
    /**
     * Prefixing "/" and letting java.io.File normalize yields an absolute path without doubled or
     * trailing slashes: "a//b/" becomes "/a/b" and "/a" stays "/a".
     */
    public static String collatePath(String path) {
    	if (path == null) {
    		return null;
    	}
    	return new File("/" + path).getPath();
    }
    
    /**
     * Only a URI matching this provider's PATH pattern is accepted, and it gets the same refresh
     * check a query would; always returns null.
     */
    private Bundle refreshPath(String strUri) {
        Uri uri = null;
        if (!TextUtils.isEmpty(strUri)) {
        	uri = Uri.parse(strUri);        	
        }
        Bundle b = null;
        
        if (uri != null) {
        	int match = mParent.mURIMatcher.match(uri);
        	if(mMatchMap.get(match) == PATH) {
        		FileReq req = new FileReq(uri);
        		checkNeedRefresh(req);   		
        	} else {
        		Log.w(LOG_TAG, "Bad argument to call refreshPath(). arg=" + strUri);
        	}
        } else {
        	Log.w(LOG_TAG, "Bad argument to call refreshPath(). arg=" + strUri);
        }
        
        return b;
    }
    
    /**
     * Each non-empty thumbnail becomes one entity update selected by file_id, and all of them run
     * as one batch through applyBatch; a failure is only logged.
     */
    private Bundle updateThumb(HashMap<String, String> map) {
    	if (map == null || map.isEmpty()) {
    		return null;
    	}
    	
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	ArrayList<ContentProviderOperation> opers = new ArrayList<ContentProviderOperation>();
    	
    	for (String fileId : map.keySet()) {
    		String thumb = map.get(fileId);
    		if (!TextUtils.isEmpty(thumb)) {
    			ContentValues cv = new ContentValues();
    			cv.put("thumb_url", thumb);
    			
    			String selection = SQLUtility.getSelection("file_id");
    			String[] selectionArgs  = new String[] {fileId};
    			ContentProviderOperation oper = ContentProviderOperation.newUpdate(MiEntity.getContentUri())
    					.withSelection(selection, selectionArgs)
    					.withValues(cv)
    					.build();
    			opers.add(oper);
    		}
    	}

    	try {
			applyBatch(db, opers, null, 0);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Meet exception.", e);
		}
    	
    	return null;
    }

    /**
     * Drops the three tables and lets the helper's onCreate recreate them in one transaction; on a
     * SQLException that transaction rolls back, yet the steps after it still run. Afterwards the
     * folder map restarts, file URI listeners are notified and the service is told the rebuild
     * happened.
     */
    private Bundle rebuildDB() {
		checkWriter();
		
		SQLiteOpenHelper helper = this.mOpenHelper;
		SQLiteDatabase db = helper.getWritableDatabase();
		MiFolder.FolderMap map = MiFolder.getMap(mResolver);
		
		db.beginTransaction();
		try {
			db.execSQL("DROP TABLE IF EXISTS entities");
			db.execSQL("DROP TABLE IF EXISTS folders");
			db.execSQL("DROP TABLE IF EXISTS file_task");			
			
			helper.onCreate(db);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Rebuild DB failed.", e);
		} finally {
			db.endTransaction();
		}
		
		SQLiteDatabase.releaseMemory(); 

		map.restart();
		
		mResolver.notifyChange(MiFile.generateNotifyUri(null, null), null, false);
		
		// tell the service that the DB was rebuilt
		Context cxt = mContext;
		Intent i = new Intent(cxt, MiDriveService.class);
		i.setAction("IFileInfoService.REBUILDED");
		cxt.startService(i);
		
		return null;
    }

    /**
     * Collects the path and each ancestor: "/a/b/c" yields "/a/b/c", "/a/b", "/a" and "/".
     */
    private static HashSet<String> getDirs(String path) {
    	HashSet<String> list = new HashSet<String>();
    	File dir = new File(path);
		list.add(dir.getPath());
		
		while(dir.getParent() != null) {
			dir = dir.getParentFile();
			list.add(dir.getPath());
		}
		
    	return list;
    }
    
    /**
     * Normalizes the path and registers every ancestor folder. Ancestors that already exist as
     * folder entities are dropped, so only missing ones get new entity rows. Empty input or the
     * root does nothing.
     */
    private Bundle mkdirs(String path, HashMap<String, IDMap> dirMap) {
    	if (TextUtils.isEmpty(path) || path.equals("/")) {
    		return null;
    	}
    	
		path = new File("/" + path).getPath();
    	HashSet<String> list = getDirs(path);

		MiFolder.addToDB(mResolver, list);
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Uri uri = FileReq.generateUri("/", 0, MAX_DEPTH, FileReq.FileType.FOLDER, FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);
		Cursor c = null;
		try {
			// A folder-only query over the whole tree from "/" lists every known folder path; any
			// failure here abandons mkdirs before inserting.
			c = query(db, MATCH_ID_PATH, uri, null, null, null, null);
			int index = c.getColumnIndexOrThrow("path");
			c.moveToFirst();
			while(!c.isAfterLast()) {
				String strPath = c.getString(index);
				list.remove(strPath);
				
				c.moveToNext();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Query of existing folders failed.", e);
			return null;
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, c);
		}
    		
    	if (list.size() > 0) {
    		int[] defVals;
    		TypeDefine def = TypeDefine.getDefine();
    		int count = def.getTypeCount();
    		long curTime = System.currentTimeMillis();
    		defVals = new int[count];
    		Arrays.fill(defVals, 0);
    		
    		ArrayList<ContentValues> items = new ArrayList<ContentValues>(list.size());
    		
    		for(String strPath : list) {	
    			IDMap map = dirMap == null ? null : dirMap.get(strPath);
    			String fileId = map == null ? null : map.fileId;
    			String parentId = map == null ? null : map.parentId;
    			
    			MiFile file = new MiFile(mResolver, strPath, fileId, parentId, TYPE_FOLDER, null, 0,
    								curTime, curTime, "1", null);
				file.setTypedParams(defVals);
				
				// The leaf starts with 0 children, and each newly made ancestor holds exactly the
				// next folder down, so it starts with 1; for "/a/b" with nothing yet present,
				// "/a/b" gets 0 while "/a" and "/" get 1.
				if (TextUtils.equals(path, strPath)) {
    				file.setSummaryInfo(0, "", 0);
    			} else {
    				file.setSummaryInfo(1, "", 0);
    			}
				
				items.add(file.getUncommitedValues(false));
    		}
    		
    		MiFolder.addToDB(mResolver,list);
    		
    		// Entity rows go through bulkInsert with the entity code, reusing its chunked
    		// transaction, idle waits and notification.
    		bulkInsert(db, MATCH_ID_ENTITY, MiEntity.getContentUri(), items.toArray(new ContentValues[items.size()]));
    		
    	}
		
		return null;
    }
    
    private Bundle move(String src, String dstDir, String dstName) {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	MiFolder.FolderMap map = MiFolder.getMap(mResolver);
    	
    	String rawSrc = src;
    	src = collatePath(src);
    	if (TextUtils.isEmpty(dstDir)) {
    		dstDir = new File(src).getParent();
    	} else {
    		dstDir = collatePath(dstDir);
    	}
    	
    	if (TextUtils.isEmpty(dstName)) {
    		dstName = MiEntity.parseName(src);
    	}

    	String to = new File(dstDir, dstName).getPath();
    	String srcParent = new File(src).getParent();
    	// The source's parent must be known to the folder map; otherwise the move stops before
    	// anything changes.
    	Integer srcFolderId = map.getFolderId(srcParent);
    	if (srcFolderId == null) {
    		throw new RuntimeException("move target's folder_id was not found. path=" + rawSrc);
    	}
    	// Ids of src and its sub folders are captured before the folder paths are rewritten.
    	Integer[] srcFolds = map.getFolderIds(src, 0, MAX_DEPTH, null, null);
    	
    	// Folder rows are renamed first, then the destination chain is created and the map
    	// reloaded so later lookups see the new paths.
    	moveFolders(db, src, to);
    	
    	mkdirs(dstDir, null);
    	map.restart();
    	
    	
    	// remap entities of the moved sub folders to their new folder ids.
		ArrayList<ContentProviderOperation> opers = new ArrayList<ContentProviderOperation>();
		HashSet<String> changeDirs = new HashSet<String>();
		if (srcFolds != null) {
			// Each captured folder whose path is under src gets its destination path: with src
			// "/a/b" and to "/c/b2", "/a/b/x" maps to "/c/b2/x". Its entities are retargeted to
			// that folder's id when the two ids differ.
			String path = src + "/";
			for (Integer id : srcFolds) {
				String srcFold = map.getFolder(id);
				if (srcFold.startsWith(path)) {
					String dstFold = to + srcFold.substring(src.length());
					Integer did = map.getFolderId(dstFold);
					ContentProviderOperation oper = updateFolderId(db, id, did);
					if (oper != null) {
						changeDirs.add(dstFold);
						opers.add(oper);
					}					
				}
			}
		}
		
		// The moved entry keeps its folder_id unless the destination folder is known and
		// different; its name is always set to dstName. It is selected by its old folder id and
		// old last path segment.
		Integer destFolderId = map.getFolderId(dstDir);
		ContentValues values = new ContentValues();
		if (!srcFolderId.equals(destFolderId) && destFolderId != null) {
			values.put("folder_id", destFolderId);
		}
		values.put("name", dstName);
		
		String selection = SQLUtility.and(SQLUtility.getSelection("folder_id"), SQLUtility.getSelection("name"));
		String[] selectionArgs = new String[] {String.valueOf(srcFolderId), new File(src).getName()};
		ContentProviderOperation oper = ContentProviderOperation
				.newUpdate(MiEntity.getContentUri())
				.withSelection(selection, selectionArgs)
				.withValues(values)
				.build();
		opers.add(oper);
		
		try {
			applyBatch(db, opers, null, 0);
			
	    	// update file list
			if (!srcFolderId.equals(destFolderId)) {
				mResolver.notifyChange(MiFile
						.generateNotifyUri((long) srcFolderId, null), null, false);			
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Meet exception.", e);
		}
    	
		// rebuild summary info of the affected folders
    	changeDirs.add(srcParent);
    	changeDirs.add(dstDir);
    	rebuildFolderInfos(changeDirs);
    	
    	return null;
    }
    
    /**
     * Reads the entry at src and, when it is a folder or was not found, all its descendants. Every
     * path is rewritten from src to the destination, and the results are inserted as new entity
     * rows; the source rows are left as they were.
     */
    private Bundle copy(String src, String dstDir, String dstName,  HashMap<String, IDMap> dstMap) {
    	// load src
    	File tempFile = new File(src);
    	if (TextUtils.isEmpty(dstDir)) {
    		dstDir = tempFile.getParent();
		} else {
			dstDir = collatePath(dstDir);
		}
    	
    	if (TextUtils.isEmpty(dstName)) {
    		dstName = tempFile.getName();
    	}
    	
    	String srcPath  = collatePath(src);
    	String to = new File(dstDir, dstName).getPath();
    	
    	Log.d(LOG_TAG, "copy form:" + src + " toDir:" + dstDir + " toName:" + dstName + " to:" + dstMap);
    	
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		ArrayList<String> folders = new ArrayList<String>();
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor c = null;
		try {
			Uri uri;
			MiFile d = null;
			boolean isFile = false;
			// Depth 0 to 0 returns just the entry at src itself.
			uri = FileReq.generateUri(src, 0, 0, FileReq.FileType.ALL, FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);
			c = query(db, MATCH_ID_PATH, uri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				d = new MiFile(c);
				if(d.getInt("type") != TYPE_FOLDER) {
					isFile = true;
				} else {
					isFile = false;
				}
			}
			
			if (d != null) {
				// The copy's ids come from des_id keyed by the new path; with no entry both stay
				// null.
				IDMap map = dstMap == null ? null : dstMap.get(to);
				String fileId = map == null ? null : map.fileId;
				String parent = map == null ? null : map.parentId;
				d.updateIds(fileId, parent);
				d.updatePath(mResolver, to);
				cvs.add(d.getAllValues(false));
			}
			
			if (!isFile) {
				uri = FileReq.generateUri(src, 1, MAX_DEPTH, FileReq.FileType.ALL, FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);			
				if (c != null) {
					MoreCloseables.closeQuietly(LOG_TAG, c);
				}
				c = query(db, MATCH_ID_PATH, uri, null, null, null, null);
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					MiFile file = new MiFile(c);					
					String path = file.getPath();
					// Descendant paths swap the src prefix for the target: with src "/a/b" and to
					// "/c/b", "/a/b/x.txt" becomes "/c/b/x.txt"; srcPath is the normalized form of
					// src.
					path = to + path.substring(srcPath.length());
					
					IDMap map = dstMap == null ? null : dstMap.get(path);
					String fileId = map == null ? null : map.fileId;
					String parent = map == null ? null : map.parentId;
					file.updateIds(fileId, parent);
					file.updatePath(mResolver, path);
					cvs.add(file.getAllValues(false));
					if(file.getInt("type") == TYPE_FOLDER) {
						folders.add(file.getPath());
					}
				}
			}	
			// insert
			mkdirs(dstDir, dstMap);
			MiFolder.addToDB(mResolver, folders);
			bulkInsert(db, MATCH_ID_ENTITY, MiEntity.getContentUri(), cvs.toArray(new ContentValues[cvs.size()]));
			rebuildFolderInfo(dstDir);
			
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, c);
		}
		
		return null;
    }

    /**
     * Resolves file ids to paths through the file table with an IN selection, then reuses deletes;
     * no matching row means nothing is deleted.
     */
    private Bundle deletesId(Collection<String> ids) {
    	HashSet<String> paths = new HashSet<String>();

    	String selection = SQLUtility.getSelectionWithTemplate("%s IN ( %s )"
    			, "file_id", SQLUtility.genInValue(ids.toArray()));
    	String[] proj = new String[] {"file_id", "path"};
    	Cursor c = null;
    	try {
			c = query(mOpenHelper, MATCH_ID_FILE, 
					MiFile.getContentUri(), proj, selection, null, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					paths.add(c.getString(c.getColumnIndex("path")));
					c.moveToNext();
				}
			}
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, c);
		}
    	
    	return paths.isEmpty() ? null : deletes(paths);
    }
    
    /**
     * Looks up one path by file_id and deletes it; an unknown id does nothing.
     */
    private Bundle deleteId(String id) {
		String path = null;
		String selection = SQLUtility.getSelection("file_id");
		String[] selectionArgs = {id};
		String[] projection = {"file_id", "path"};
		Cursor c = null;
		try {
			c = query(mOpenHelper, MATCH_ID_FILE, MiFile.getContentUri(), 
						projection, selection, selectionArgs, null);
			if (c != null) {
				if (c.moveToFirst()) {
					path = c.getString(c.getColumnIndex("path"));
				}
			}
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, c);
		}
		
    	return TextUtils.isEmpty(path) ? null : delete(path);
    }
    
    /**
     * Folder lists come from the map before any row is deleted. After each path goes, its parent's
     * summary is rebuilt unless that parent is itself being deleted. Map entries are dropped once
     * at the end if anything was removed.
     */
    private Bundle deletes(Collection<String> paths) {
    	MiFolder.FolderMap map = MiFolder.getMap(mResolver);
    	HashSet<String> folders = new HashSet<String>();
    	for (String path : paths) {
    		folders.addAll(Arrays.asList(map.getFolders(path, 0, MAX_DEPTH)));
    	}
    	
    	int delCount = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		for (String path : paths) {
			Uri uri = FileReq.generateUri(path, 0, MAX_DEPTH, FileReq.FileType.ALL, FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);
			int result = delete(db, MATCH_ID_PATH, uri, null, null);
			delCount += result;
			if (result > 0) {
				String parent = new File(path).getParent();
				parent = MiFolder.collatePath(parent, false);
				if (!folders.contains(parent)) {
					rebuildFolderInfo(parent);
				}
			}
		}
		
		if (delCount > 0) {
			MiFolder.removeFromDB(mResolver, folders);
		}
    	
    	return null;
    }
    
    /**
     * Same pattern for one path: the folders under it are listed first, then the whole subtree's
     * entity rows go and the parent's summary is rebuilt.
     */
    private Bundle delete(String strPath) {
		MiFolder.FolderMap map = MiFolder.getMap(mResolver);
    	String[] folders = map.getFolders(strPath, 0, MAX_DEPTH);
    	
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Uri uri = FileReq.generateUri(strPath, 0, MAX_DEPTH, FileReq.FileType.ALL, FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);
		int result = delete(db, MATCH_ID_PATH, uri, null, null);
		if (result > 0) {
			MiFolder.removeFromDB(mResolver, Arrays.asList(folders));
			String parent = new File(strPath).getParent();				
			rebuildFolderInfo(parent);
		}
    	
    	return null;
    }
    
    /**
     * Returns null when either id is missing, the target is not positive or both are equal, so
     * callers skip no-op remaps; otherwise it builds an update moving every entity of folder id
     * into destFolderId.
     */
    private static ContentProviderOperation updateFolderId(SQLiteDatabase db, Integer id, Integer destFolderId) {
    	ContentProviderOperation oper = null;
    	if (id != null && destFolderId != null && destFolderId > 0 && !id.equals(destFolderId)) {
    		String selection;
    		String[] selectionArgs;
    		ContentValues cv = new ContentValues();
    		cv.put("folder_id", destFolderId);
    		
    		selection = SQLUtility.getSelection("folder_id");
    		selectionArgs = new String[] {String.valueOf(id)};
    		oper = ContentProviderOperation.newUpdate(MiEntity.getContentUri())
	    			.withSelection(selection, selectionArgs)
	    			.withValue("folder_id", destFolderId)
	    			.build();
    			
    	}
    	return oper;
    }
    
    /**
     * Rewrites the parent column of src and everything below it in one UPDATE, replacing the src
     * prefix with dst.
     */
    private static void moveFolders(SQLiteDatabase db, String src, String dst) {
    	// sub folders of src: parent in [src + '/', src + '0')
    	String where1 = "( parent >= ? ) AND ( parent < ? )";
		String where = SQLUtility.or(where1, SQLUtility.getSelection("parent"));
		// Bind order follows the SQL: new prefix, range start, range end, exact source. Since '0'
		// follows '/' in ASCII, the range holds exactly the strings beginning with src + "/".
		String[] bindArgs = new String[] {dst, src + '/', src + '0', src};

		StringBuilder sql = new StringBuilder(120);
		// OR IGNORE skips rows whose new value would break a constraint, leaving those rows under
		// their old parent.
		sql.append("UPDATE OR IGNORE ");
		sql.append("folders");
		sql.append(" SET ");
		sql.append("parent");
		sql.append("=?||substr(");
		sql.append("parent");
		sql.append(",");
        // SQLite substr is 1-based, so starting at length + 1 drops the src prefix: for src "/a/b"
        // (4 chars) and dst "/c/d", parent "/a/b/x" becomes "/c/d" + "/x".
        sql.append(src.length() + 1);
		sql.append(") WHERE ");
		sql.append(where);
		
		SQLiteStatement statement = db.compileStatement(sql.toString());
		if (bindArgs != null) {
			final int size = bindArgs.length;
			for (int i = 0; i < size; i++) {
				statement.bindString(i + 1, bindArgs[i]);
			}
		}
		try {
			statement.execute();
		} catch (SQLiteDatabaseCorruptException ex) {
			throw ex;
		} finally {
			statement.close();
		}
    }

    /**
     * Rebuilds each path's summary in turn; always returns null.
     */
    private Bundle rebuildFolderInfos(final Collection<String> paths) {
    	for (String path : paths) {
    		rebuildFolderInfo(path);
    	}
    	return null;
    }
    
    /**
     * Loads the single folder row at path; nothing happens if it is missing.
     */
    private void rebuildFolderInfo(String path) {
    	Uri uri = FileReq.generateUri(path, 0, 0, FileReq.FileType.FOLDER, FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);
		Cursor c = null;
    	try {
    		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			c = query(db, MATCH_ID_PATH, uri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				MiFile root = new MiFile(c);
				rebuildFolderInfo(root);
			}
    	} finally {    		
			MoreCloseables.closeQuietly(LOG_TAG, c);
    	} 
    }
    
    /**
     * Scans direct children only (depth 1 to 1). pCount counts every child, folders included,
     * while totalCount counts non-folders. Each file with an extension adds it to the summary set
     * and increments every type index whose size limit it meets: a 5000-byte file mapped to
     * indexes 2 and 4 counts for index 2 when typeSize[2] <= 5000. Non-folder rows are left
     * unchanged.
     */
    private void rebuildFolderInfo(MiFile root) {

		if (root.getInt("type") == TYPE_FOLDER) {
			Uri uri = FileReq.generateUri(root.getPath(), 1, 1, FileReq.FileType.ALL, FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);
			Cursor c = null;
			try {
				TypeDefine def = TypeDefine.getDefine();
				int typeCount = def.getTypeCount();
				int[] typeSize = def.getTypeSizeLimit();
				HashSet<String> summaries = new HashSet<String>();
				int counts[] = new int[typeCount];
				int totalCount = 0;
				
				SQLiteDatabase db = mOpenHelper.getReadableDatabase();
				String sortOrder = "modify_time DESC";
		    	c = query(db, MATCH_ID_PATH, uri, null, null, null, sortOrder);
				
				int pCount = c.getCount();
				int type;
				String path;
				
				int colType = c.getColumnIndexOrThrow("type");
				int colPath = c.getColumnIndexOrThrow("path");
				int colSize = c.getColumnIndexOrThrow("size");
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					type = c.getInt(colType);
					
					if (type != TYPE_FOLDER) {
						path = c.getString(colPath);
						String ext = MiFile.getExt(path, false);
						long size = c.getLong(colSize);
						if (!TextUtils.isEmpty(ext)) {
							summaries.add(ext);
							int[] typeIndexes = def.getType(ext);
		    				for (int typeIndex: typeIndexes) {
		    					if (typeSize[typeIndex] <= size) {
		    						counts[typeIndex]++;
		    					}
		    				}
						}
						totalCount++;
					}
				}					

				root.setTypedParams(counts);
				root.setSummaryInfo(pCount, MiFile.getExts(summaries), totalCount);
				// The recomputed counts and summary are written back through MiFile.commitChange.
				root.commitChange(mResolver);				
			} finally {
				MoreCloseables.closeQuietly(LOG_TAG, c);
			}
		}		
    }

    private static IntentFilter FILE_CHANGE_BROADCAST_FILTER;

    /**
     * Built on first call and then shared; matches "DB_SYNC" broadcasts carrying the item or dir
     * MIME type of this authority's file URIs, and logs instead of throwing if a data type is
     * rejected.
     */
    public static IntentFilter getSyncBroadcastFilter() {
    	if (FILE_CHANGE_BROADCAST_FILTER == null) {
    		FILE_CHANGE_BROADCAST_FILTER = new IntentFilter("DB_SYNC");
    		try {
    			String authority = MiDriveProvider.getAuthority();
    			FILE_CHANGE_BROADCAST_FILTER.addDataType(ContentResolver.CURSOR_ITEM_BASE_TYPE
						+ '/' + authority + '.' + "file");
    			FILE_CHANGE_BROADCAST_FILTER.addDataType(ContentResolver.CURSOR_DIR_BASE_TYPE
						+ '/' + authority + '.' + "file");
    		} catch(Exception e) {
    			Log.e(LOG_TAG, "Unscheduled Exception", e);
    		}
    	}
    	return FILE_CHANGE_BROADCAST_FILTER;
    }
    
    /**
     * Destination ids for one path, read from the "des_id" extra by copy and mkdirs and applied to
     * newly created rows.
     */
    public static class IDMap {
    	public String fileId;
    	public String parentId;
    }
}
