/*
 * Stores transfer tasks in a "trans" table in its own SQLite database and maps three URI shapes
 * onto it: all rows, one row by id, and a "to_path" tree. Query, update and delete add the URI's
 * own narrowing to the caller's selection before touching the table. Inserts and state changes are
 * followed by intents to MiDriveService, a change notice on the collection URI and update events
 * from TransportService. The "_order" column holds queue position; call() reorders tasks, moves
 * one to the front or expands one into child tasks, and the static call helpers build the Bundles
 * it reads. registerMatch has to run before registerSQLiteOpenHelper, since the helper is handed
 * only to codes already in mMatchMap.
 */
package com.android.midrive.provider.transport;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.android.midrive.provider.AbsSubProvider;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.impl.TransportService;
import com.android.midrive.service.impl.trans.ITranServDef;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.InsertIgnoreHelper;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TransProvider extends AbsSubProvider<MiDriveProvider> implements ITransDef, ITranServDef {
    private static final String LOG_TAG = "TransProvider";

    /**
     * Local kinds that the global match codes in mMatchMap resolve to; every switch in this class
     * works on these, not on raw match codes.
     */
    private static final int TRANS       = 0;
    private static final int TRANS_ID    = 1;
    private static final int PATH        = 2;

    /**
     * Maps the global codes handed out by registerMatch, which are offset by its start value, to
     * TRANS, TRANS_ID or PATH.
     */
    private SparseIntArray mMatchMap;

    private SQLiteOpenHelper mOpenHelper;

    private Context mContext;

    /**
     * Supplies "_order" values through next(priority) and the exclusive upper bound of an order
     * range through getMax(order); insert, addChilds and updateOrder all depend on it.
     */
    private SequenceManager mSeqs;

    private TransportParamsHelper mParamsHelper;

    /**
     * Method name to code for call(); CALL_METHODS is its key set and is what getCallMethods
     * reports.
     */
    private static final HashMap<String, Integer> CALL_MAP = new HashMap<String, Integer>();
    private static final String[] CALL_METHODS;
    private static final int CALL_METHOD_UPDATE_ORDER = 1;
    private static final int CALL_METHOD_ADD_CHILDS   = 2;
    private static final int CALL_METHOD_SET_TOP      = 3;

    static {
        CALL_MAP.put("call_update_order", CALL_METHOD_UPDATE_ORDER);
        CALL_MAP.put("call_add_childs", CALL_METHOD_ADD_CHILDS);
        CALL_MAP.put("call_set_top", CALL_METHOD_SET_TOP);

        // The array follows HashMap iteration order, so its order need not match the order of the
        // put calls.
        CALL_METHODS = CALL_MAP.keySet().toArray(new String[CALL_MAP.size()]);
    }

    public static Uri getContentUri() {
        return TransItem.getContentUri();
    }

    public TransProvider(MiDriveProvider provider, String authority) {
        super(provider, authority);

        // The context is taken from the host provider once and reused for the database helper, the
        // sequence manager and every intent sent.
        mContext = provider.getContext();
        mMatchMap = new SparseIntArray();
        mSeqs = new SequenceManager(mContext);
        mParamsHelper = new TransportParamsHelper(mSeqs);
    }

    @Override
    protected int registerMatch(UriMatcher matcher, int start) {
        // Hands out three consecutive codes from start and returns 3 so the caller can move past
        // them; with start 10, trans is 10, tran_id 11 and path 12.
        int count = 0;
        int trans = start + count++;
        int tran_id = start + count++;
        int path = start + count++;

        // Only the trans and trans/# codes are listed, so to_path URIs are not part of the batch
        // match set.
        BATCH_ARRAY = new int[] { trans, tran_id, };

        mMatchMap.put(trans, TRANS);
        mMatchMap.put(tran_id, TRANS_ID);
        mMatchMap.put(path, PATH);

        matcher.addURI(mAuthority, "trans", trans);
        matcher.addURI(mAuthority, "trans/#", tran_id);

        StringBuilder pathPattern = new StringBuilder("trans/to_path");
        matcher.addURI(mAuthority, pathPattern.toString(), path);

        // Match nested path segments below "to_path"
        for (int i = 0; i < MAX_DEPTH; i++) {
            pathPattern.append("/*");
            matcher.addURI(mAuthority, pathPattern.toString(), path);
        }

        return count;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> helpers) {
        // Created once; all three codes share this single helper and database file.
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(mContext, "midrive_trans.db", DB_VERSION,
                    TransItem.BUILDER);
        }

        for (int i = 0, cnt = mMatchMap.size(); i < cnt; i++) {
            int key = mMatchMap.keyAt(i);
            helpers.put(key, mOpenHelper);
        }
    }

    @Override
    protected boolean isSupportBulkInsert(int match) {
        // Only the collection URI accepts bulkInsert; the id and path shapes get false.
        switch (mMatchMap.get(match)) {
            case TRANS:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected String[] getCallMethods() {
        return CALL_METHODS;
    }

    private int[] BATCH_ARRAY;

    @Override
    protected int[] getMatchForApplyBatch() {
        return BATCH_ARRAY;
    }

    @Override
    public String getType(Uri uri, int match) {
        // PATH returns the same directory type as TRANS because it yields a set of rows; an
        // unknown code gives null.
        switch (mMatchMap.get(match)) {
            case TRANS:
                return "vnd.android.cursor.dir/" + mAuthority + ".trans";
            case TRANS_ID:
                return "vnd.android.cursor.item/" + mAuthority + ".trans";
            case PATH:
                return "vnd.android.cursor.dir/" + mAuthority + ".trans";
        }
        return null;
    }

    @Override
    protected Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;

        // Every shape registers for change notices on the collection URI, the same URI insert,
        // update and delete notify, so cursors of all three shapes are refreshed.
        final Uri notifiUri = getContentUri();

        switch (mMatchMap.get(match)) {
            // PATH has no break and falls into TRANS. TransReq's selection goes first and its args
            // are placed first, so placeholders and args stay in order; one "?" from the request
            // plus one from the caller gives args [requestArg, callerArg].
            case PATH: {
                TransReq req = new TransReq(uri);
                selection = SQLUtility.and(req.getSelection(), selection);
                selectionArgs = combineArgs(req.getSelectionArgs(), selectionArgs);
            }
            case TRANS:
                break;
            case TRANS_ID: {
                // parseId yields a long, so the "_id=" clause gets a plain number and needs no
                // argument slot.
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id=" + id, selection);
                break;
            }
            default:
                throw new IllegalArgumentException("Not support query for URI: " + uri);
        }

        c = db.query("trans", projection, selection, selectionArgs, null, null, sortOrder);

        if (c != null && notifiUri != null) {
            c.setNotificationUri(mResolver, notifiUri);
        }

        return c;
    }

    @Override
    protected Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        Uri result = null;

        // Upload targets are rewritten with MiFile.getStablePath before the params are built, so
        // stored upload "_to" values are in that form.
        if (values.containsKey("_to") && values.containsKey("type")) {
            int type = values.getAsInteger("type");
            if (type == TYPE_UPLOAD) {
                // Upload use
                String to = MiFile.getStablePath(values.getAsString("_to"));
                values.put("_to", to);
            }
        }

        // Only the collection URI can insert; other shapes throw. This check runs after the "_to"
        // rewrite above.
        switch (mMatchMap.get(match)) {
            case TRANS: {
            } break;
            default:
                throw new IllegalArgumentException("Not support insert for URI: " + uri);
        }

        ContentValues params = mParamsHelper.makeInsertParams(values);

        // An empty result from makeInsertParams means nothing is written and null is returned.
        if (params.size() == 0) {
            return result;
        }

        // "_order" 0 marks an immediate task. Any row already at 0 is first moved to a fresh
        // high-priority sequence value, so after the insert the new row is the only one at 0.
        boolean immediate = params.getAsInteger("_order") == 0;

        if (immediate) {
            // Change other to prepare
            ContentValues prepare = new ContentValues();
            prepare.put("_order", mSeqs.next(PRIORITY_HIGH));
            db.update("trans", prepare, "_order=0", null);
        }

        // insert returns -1 on failure; in that case no intent, notice or event is sent and null
        // is returned.
        long id = db.insert("trans", null, params);
        if (id != -1) {
            result = ContentUris.withAppendedId(getContentUri(), id);

            // The service is told to reload either immediate or prepared tasks, depending on how
            // the new row was ordered.
            if (immediate) {
                sendAction("ITransportService.RELOAD_IMMEDIATE", null);
            } else {
                sendAction("ITransportService.RELOAD_PREPARE", null);
            }

            Uri notifiUri = getContentUri();

            mResolver.notifyChange(notifiUri, null, false);

            String account = params.getAsString("account");
            String extras = params.getAsString("extras");
            // Reports the new row as waiting, with the request URI and the row id narrowed to int.
            TransportService.sendUpdateEvent(null, mContext, account,
                    STATE_WAITING, extras, uri, 0, (int)id);
        }

        return result;
    }

    @Override
    protected int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {

        final Uri notifiUri = getContentUri();

        switch (mMatchMap.get(match)) {
            // Same fall-through as in query: PATH adds its narrowing and then continues into
            // TRANS.
            case PATH: {
                TransReq req = new TransReq(uri);
                selection = SQLUtility.and(req.getSelection(), selection);
                selectionArgs = combineArgs(req.getSelectionArgs(), selectionArgs);
            } case TRANS:
                break;
            case TRANS_ID: {
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id=" + id, selection);
                break;
            }
            default:
                throw new IllegalArgumentException("Not support update for URI: " + uri);
        }

        int update = 0;

        // The values are filtered first; if nothing is left, the table is not touched and 0 is
        // returned.
        TransportParamsHelper.filterUpdateParams(values);
        if (values.size() == 0) {
            return update;
        }

        // A "dest_state" change is grouped and reported. Unless the target is STATE_DELETED, rows
        // that are already completed or already in the target state are excluded; a target of 2
        // adds "state NOT IN ( COMPLETED, 2 )".
        if (values.containsKey("dest_state")) {
            if (values.getAsInteger("dest_state") != STATE_DELETED) {
                int state = values.getAsInteger("dest_state");
                String sel = SQLUtility.getSelectionWithTemplate("%s NOT IN ( %s )", "state",
                        SQLUtility.genInValue(STATE_COMPLETED, state));
                selection = SQLUtility.and(selection, sel);
            }

            // Matching rows are read back through the resolver with the same URI and selection,
            // then grouped by account and extras, so each group gets its own state event.
            HashMap<Uri, HashSet<Integer>> maps = queryIds(db, uri, selection, selectionArgs);
            if (maps != null) {
                for (Map.Entry<Uri, HashSet<Integer>> entry : maps.entrySet()) {
                    final Uri key = entry.getKey();
                    final String account = key.getQueryParameter("account");
                    final String extras = key.getQueryParameter("extras");
                    HashSet<Integer> value = entry.getValue();

                    // Each group is updated by an IN list of its own ids rather than by the
                    // original selection, so the count and the ids sent in the event describe the
                    // same rows.
                    String where = SQLUtility.getSelectionWithTemplate("%s IN ( %s )", "_id",
                            SQLUtility.genInValue(value.toArray()));

                    int count = db.update("trans", values, where, null);

                    if (count > 0) {
                        update += count;

                        int dest_state = values.getAsInteger("dest_state");

                        // The Bundle carries the group's ids, account, extras, the request URI and
                        // the target state for the UPDATE_STATE intent.
                        Bundle extra = new Bundle();
                        extra.putIntArray("extra_id", getIntArray(value));
                        extra.putString("account", account);
                        extra.putString("extra_extras", extras);
                        extra.putParcelable("extra_uri", uri);
                        extra.putInt("extra_dest_state", dest_state);

                        sendAction("ITransportService.UPDATE_STATE", extra);

                        // A priority change to PRIORITY_IMMEDIATELY also asks for an immediate
                        // reload. This is checked only on this state-change path.
                        if (values.containsKey("priority")) {
                            boolean immediate = values.getAsInteger("priority") == PRIORITY_IMMEDIATELY;

                            if (immediate) {
                                sendAction("ITransportService.RELOAD_IMMEDIATE", null);
                            }
                        }
                    }
                }
            }
        } else {
            // Without "dest_state", a plain update runs with no state intent or update event.
            update = db.update("trans", values, selection, selectionArgs);
        }

        if (update > 0) {

            // A change of "net_type" makes the service re-evaluate what is running.
            if (values.containsKey("net_type")) {
                sendAction("ITransportService.RELOAD_EXECUTE", null);
            }

            if (notifiUri != null) {
                mResolver.notifyChange(notifiUri, null, false);
            }
        }

        return update;
    }

    /**
     * Narrows each number to int in the collection's iteration order; a null collection gives null
     * and an empty one gives an empty array.
     */
    public static int[] getIntArray(Collection<? extends Number> cs) {
        if (cs == null) {
            return null;
        }

        int[] result = new int[cs.size()];
        int i = 0;
        for (Number n : cs) {
            result[i++] = n.intValue();
        }
        return result;
    }

    @Override
    protected int delete(SQLiteDatabase db, int match, Uri uri, String whereClause,
            String[] whereArgs) {
        // Binder.getCallingPid returns this process's own pid when no IPC is in progress. Only
        // calls from this process, or with pid 0, may delete; any other caller gets an
        // IllegalArgumentException.
        final int pid = Binder.getCallingPid();
        if (pid != android.os.Process.myPid() && pid != 0) {
            throw new IllegalArgumentException("Delete is not support to UI");
        }

        final Uri notifiUri = getContentUri();
        String selection = whereClause;
        String[] selectionArgs = whereArgs;

        switch (mMatchMap.get(match)) {
            // Same selection building as in query, with PATH falling into TRANS.
            case PATH: {
                TransReq req = new TransReq(uri);
                selection = SQLUtility.and(req.getSelection(), selection);
                selectionArgs = combineArgs(req.getSelectionArgs(), selectionArgs);
            }
            case TRANS:
                break;
            case TRANS_ID: {
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id=" + id, selection);
                break;
            }
            default:
                throw new IllegalArgumentException("Not support delete for URI: " + uri);
        }

        // Delete sends no service intent and no update event; it only notifies the collection URI
        // when rows were removed.
        int del = db.delete("trans", selection, selectionArgs);

        if (del > 0) {
            if (notifiUri != null) {
                mResolver.notifyChange(notifiUri, null, false);
            }
        }

        return del;
    }

    @Override
    public int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
        int result = 0;

        // A single value goes through insert, which also allows immediate tasks; larger batches
        // reject "_order" 0. An empty array gives an empty transaction and returns 0.
        if (values.length == 1) {
            Uri insert = insert(db, match, uri, values[0]);
            if (insert != null) {
                result = 1;
            }
            return result;
        }

        HashMap<Uri, HashSet<Integer>> maps = new HashMap<Uri, HashSet<Integer>>();

        db.beginTransaction();
        try {
            // All rows of the batch are written in one transaction; a negative id from replace
            // skips that row without counting it.
            InsertIgnoreHelper helper = new InsertIgnoreHelper(db, "trans");
            Uri.Builder keyBuilder = getContentUri().buildUpon();

            for (int i = 0; i < values.length; i++) {
                ContentValues params = mParamsHelper.makeInsertParams(values[i]);

                if (params.size() == 0) {
                    continue;
                }

                // This exception is not the SQLException caught below, so it passes out of the
                // method and the transaction ends without being marked successful.
                if (params.getAsInteger("_order") == 0) {
                    throw new IllegalArgumentException("Unsupport bulkInsert immediate task!");
                }

                // Unlike insert, the upload path rewrite is applied to the built params rather
                // than to the caller's values.
                if (params.containsKey("_to") && params.containsKey("type")) {
                    int type = params.getAsInteger("type");
                    String to = params.getAsString("_to");
                    if (type == TYPE_UPLOAD) {
                        // Upload use
                        to = MiFile.getStablePath(to);
                        params.put("_to", to);
                    }
                }

                long id = helper.replace(params);
                if (id < 0) {
                    continue;
                }

                result++;

                // Generate key
                keyBuilder.query(null);
                final String account = params.getAsString("account");
                keyBuilder.appendQueryParameter("account", account);
                final String extras = params.getAsString("extras");
                if (!TextUtils.isEmpty(extras)) {
                    keyBuilder.appendQueryParameter("extras", extras);
                }
                final Uri key = keyBuilder.build();

                HashSet<Integer> ids = maps.get(key);
                if (ids == null) {
                    ids = new HashSet<Integer>();
                    maps.put(key, ids);
                }

                ids.add((int)id);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // On an SQL failure the count is zeroed and the groups are dropped, so no intent,
            // notice or event is sent for the rolled-back batch.
            result = 0;
            maps.clear();
        } finally {
            db.endTransaction();
        }

        // One prepare reload and one change notice cover the whole batch, followed by one waiting
        // event per account and extras group.
        if (result > 0) {
            sendAction("ITransportService.RELOAD_PREPARE", null);

            Uri notifiUri = getContentUri();

            mResolver.notifyChange(notifiUri, null, false);

            for (Map.Entry<Uri, HashSet<Integer>> entry : maps.entrySet()) {
                final Uri key = entry.getKey();

                HashSet<Integer> ids = entry.getValue();

                final String account = key.getQueryParameter("account");
                final String extras = key.getQueryParameter("extras");

                TransportService.sendUpdateEventIds(null, mContext, account,
                        STATE_WAITING, extras, uri, 0,
                        ids.toArray(new Integer[ids.size()]));
            }
        }

        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name is looked up in CALL_MAP. After the local action the same arguments are
        // always passed on to super.call, whose result is returned.
        int id = CALL_MAP.get(method);
        switch (id) {
            case CALL_METHOD_UPDATE_ORDER: {
                int sourceId = extras.getInt("extra_id");
                int targetOrder = extras.getInt("extra_order");

                updateOrder(sourceId, targetOrder);
                break;
            }
            case CALL_METHOD_ADD_CHILDS: {
                int parentId = extras.getInt("extra_id");
                String[] childs = extras.getStringArray("extra_childs");

                addChilds(parentId, childs);
                break;
            }
            case CALL_METHOD_SET_TOP: {
                int topId = extras.getInt("extra_id");
                setTop(topId);
                break;
            }
            default:
                break;
        }
        return super.call(method, arg, extras);
    }

    private void addChilds(int id, String[] childs) {
        // Every name is checked before the transaction starts, so one null name, or one with a
        // ".." segment, rejects the whole call.
        for (String child : childs) {
            if (!isRelativeChild(child)) {
                throw new IllegalArgumentException("Invalid child name: " + child);
            }
        }

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        db.beginTransaction();

        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(getContentUri(), id);
            // The parent row is read through the resolver, so it goes through this provider's
            // query for the id URI. If no row is found, the method returns and the transaction
            // ends without changes.
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (!cursor.moveToFirst() || cursor.isAfterLast()) {
                return;
            }

            TransItem item = new TransItem(cursor);
            int pid = id;
            // Children share the parent's "r_id", or the parent's own id when the parent has none,
            // and point to the parent through "p_id".
            int rid = item.getInt("r_id");
            if (rid <= 0) {
                rid = id;
            }
            int order = item.getInt("_order");
            String from = item.getString("_from");
            String to = item.getString("_to");
            String account = item.getString("account");
            String extra = item.getString("extras");
            int type = item.getType();
            // Each child starts as a copy of all the parent's values and then overrides its
            // position, paths and grouping fields.
            ContentValues parent = item.getAllValues(false, false);
            ContentValues[] values = new ContentValues[childs.length];
            for (int i = 0; i < childs.length; i++) {
                ContentValues c = new ContentValues(parent);
                c.put("r_id", rid);
                c.put("p_id", pid);
                // Children take consecutive orders right after the parent; a parent at 5 with
                // three children gives 6, 7 and 8.
                c.put("_order", order + i + 1);
                c.put("_from", new File(from, childs[i]).getPath());
                String toPath = new File(to, childs[i]).getPath();
                if (type == TYPE_UPLOAD) {
                    toPath = MiFile.getStablePath(toPath);
                }
                c.put("_to", toPath);
                c.put("account", account);
                c.put("extras", extra);
                values[i] = c;
            }

            // Update the others' order
            int max = mSeqs.getMax(order);
            String sql = "update trans set _order=_order+"
                    + childs.length + " where _order>" + order + " and _order<" + max;
            db.execSQL(sql);

            InsertIgnoreHelper helper = new InsertIgnoreHelper(db, "trans");
            HashSet<Integer> ids = new HashSet<Integer>();
            for (ContentValues c : values) {
                long cid = helper.replace(c);
                // Only positive ids from replace are collected for the waiting event.
                if (cid > 0) {
                    ids.add((int)cid);
                }
            }

            db.setTransactionSuccessful();

            // The intent, notice and event are sent after the transaction is marked successful but
            // before endTransaction runs in the finally block.
            sendAction("ITransportService.RELOAD_PREPARE", null);
            mResolver.notifyChange(getContentUri(), null);

            TransportService.sendUpdateEventIds(null, mContext, account,
                    STATE_WAITING, extra, uri, 0,
                    ids.toArray(new Integer[ids.size()]));
        } finally {
            db.endTransaction();
            MoreCloseables.closeQuietly(null, cursor);
        }
    }

    /**
     * Rejects null and any name with a ".." segment; "a/b" passes and "a/../b" fails.
     */
    private static boolean isRelativeChild(String child) {
        if (child == null) {
            return false;
        }
        for (String segment : child.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows from target up to getMax(target), exclusive, move up by one and the task then takes
     * target; with target 3 and max 10, rows 3 to 9 become 4 to 10 and the task gets 3. Both
     * statements share one transaction.
     */
    private void updateOrder(int id, int target) {
        int max = mSeqs.getMax(target);
        String sql1 = "update trans set _order=_order+1"
                + " where _order>=" + target + " and _order<" + max;

        String sql2 = "update trans set _order=" + target + " where _id=" + id;

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        db.beginTransaction();

        try {
            db.execSQL(sql1);
            db.execSQL(sql2);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Prepared tasks are reloaded first, then execution is re-evaluated, only after the
        // reorder has been committed.
        sendAction("ITransportService.RELOAD_PREPARE", null);
        sendAction("ITransportService.RELOAD_EXECUTE", null);

    }

    private void setTop(int id) {
        // Finds the smallest positive order among rows with state 0 and moves the task there
        // through updateOrder, which pushes the former first row down by one.
        String name = "n";
        String[] projection = {
            "min(_order) as " + name,
        };
        String selection = "_order>0 and state=0";

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Cursor c = null;
        // If no pending task has an order, the minimum is NULL and the target is 1.
        int target = 1;
        try {
            c = db.query("trans", projection, selection, null, null, null, null);
            if (c.moveToFirst()) {
                int index = c.getColumnIndex(name);
                if (!c.isNull(index)) {
                    target = c.getInt(index);
                }
            }
        } finally {
            MoreCloseables.closeQuietly(null, c);
        }

        updateOrder(id, target);
    }

    /**
     * Sends an explicit intent to MiDriveService with the given action and, when present, the
     * extras, through startService.
     */
    private void sendAction(String action, Bundle extra) {
        Intent intent = new Intent(mContext, MiDriveService.class);
        intent.setAction(action);
        if (extra != null) {
            intent.putExtras(extra);
        }
        mContext.startService(intent);
    }

    /**
     * Packs "extra_id" and "extra_order", the keys the update-order branch of call() reads.
     */
    public static void callUpdateOrder(ContentResolver cr, int sourceId, int targetOrder) {
        Bundle extra = new Bundle();
        extra.putInt("extra_id", sourceId);
        extra.putInt("extra_order", targetOrder);

        MiDriveProvider.call(cr, MiDriveProvider.getCallUri(), "call_update_order", null,
                extra);
    }

    /**
     * Packs the task id under "extra_id" for the set-top branch of call().
     */
    public static void callSetTop(ContentResolver cr, int id) {
        Bundle extra = new Bundle();
        extra.putInt("extra_id", id);

        MiDriveProvider.call(cr, MiDriveProvider.getCallUri(), "call_set_top", null,
                extra);
    }

    /**
     * Packs the parent id and the child names under the keys the add-children branch of call()
     * reads; each name must pass isRelativeChild there.
     */
    public static void callAddChilds(ContentResolver cr, int id, String[] childs) {
        Bundle extra = new Bundle();
        extra.putInt("extra_id", id);
        extra.putStringArray("extra_childs", childs);

        MiDriveProvider.call(cr, MiDriveProvider.getCallUri(), "call_add_childs", null,
                extra);
    }

    /**
     * Concatenates the two arrays with arg1 first and treats null as empty; ["a"] and ["b","c"]
     * give ["a","b","c"], and two nulls give an empty array rather than null.
     */
    private static String[] combineArgs(String[] arg1, String[] arg2) {
        int len1 = arg1 != null ? arg1.length : 0;
        int len2 = arg2 != null ? arg2.length : 0;

        String[] arg = new String[len1 + len2];

        if (arg1 != null) {
            System.arraycopy(arg1, 0, arg, 0, arg1.length);
        }

        if (arg2 != null) {
            System.arraycopy(arg2, 0, arg, len1, len2);
        }

        return arg;
    }

    /**
     * Reads "_id", "account" and "extras" sorted by account and then extras, so equal pairs come
     * one after another. Each run becomes one id set, keyed by the same URI form bulkInsert uses.
     * A null cursor gives an empty map.
     */
    private HashMap<Uri, HashSet<Integer>> queryIds(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs) {
        String[] projection = {
                "_id", "account", "extras",
        };
        String order = "account, extras";

        HashMap<Uri, HashSet<Integer>> maps = new HashMap<Uri, HashSet<Integer>>();

        Cursor c = null;
        try {
            c = mResolver.query(uri, projection, selection, selectionArgs, order);
            if (c == null) {
                return maps;
            }

            int iId = c.getColumnIndex("_id");
            int iAccount = c.getColumnIndex("account");
            int iExtras = c.getColumnIndex("extras");
            String lastAc = null;
            String lastEx = null;
            HashSet<Integer> ids = new HashSet<Integer>();

            Uri.Builder keyBuilder = getContentUri().buildUpon();
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                String account = c.getString(iAccount);
                // Null and empty extras give the same key, so their rows, adjacent in this order,
                // form one run.
                String extras = c.isNull(iExtras) ? "" : c.getString(iExtras);

                // A change of account or extras closes the current run, if it has any ids, before
                // the new pair is recorded.
                if (!TextUtils.equals(account, lastAc)
                        || !TextUtils.equals(extras, lastEx)) {
                    if (!ids.isEmpty()) {
                        keyBuilder.query(null);
                        keyBuilder.appendQueryParameter("account", lastAc);
                        if (!TextUtils.isEmpty(lastEx)) {
                            keyBuilder.appendQueryParameter("extras", lastEx);
                        }
                        Uri key = keyBuilder.build();
                        maps.put(key, ids);
                        ids = new HashSet<Integer>();
                    }
                    lastAc = account;
                    lastEx = extras;
                }

                ids.add(c.getInt(iId));
            }
            // The last run is not closed inside the loop, so it is added here.
            if (!ids.isEmpty()) {
                keyBuilder.query(null);
                keyBuilder.appendQueryParameter("account", lastAc);
                if (!TextUtils.isEmpty(lastEx)) {
                    keyBuilder.appendQueryParameter("extras", lastEx);
                }
                Uri key = keyBuilder.build();
                maps.put(key, ids);
            }
        } finally {
            MoreCloseables.closeQuietly(null, c);
        }

        return maps;
    }
}
