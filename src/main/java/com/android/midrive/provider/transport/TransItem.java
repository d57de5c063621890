/*
 * Represents one row of the "trans" transfer table on top of AbsData with typed column sets, and
 * declares that table through BUILDER. Its setters and the read of uncommitted values are
 * synchronized, while commitChange always throws. Accessors read type and file_type to tell
 * uploads from downloads and files from folders, and getWait decides whether network conditions
 * hold the item back. Static helpers handle the extras column, a slash-bounded list of key EQUALS
 * value pairs, both in memory and as SQL selections, and cancel marks batches of ids with a
 * deleted destination state.
 */
package com.android.midrive.provider.transport;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.AbsData;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.service.impl.TransportService;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.NetworkHelper;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TransItem extends AbsData implements ITransDef {
	private static final String EXTRAS_SPLITTER = "/";
	private static final String EQUALS = " EQUALS ";
	/**
	 * Column names grouped by value type and handed to AbsData by both constructors.
	 */
	private static final Set<String> COLUMN_INT = new HashSet<String>();
	private static final Set<String> COLUMN_LONG = new HashSet<String>();
	private static final Set<String> COLUMN_STR = new HashSet<String>();
	static {
		COLUMN_INT.add("_id");
		COLUMN_INT.add("type");
		COLUMN_INT.add("net_type");
		COLUMN_INT.add("_order");
		COLUMN_INT.add("priority");
		COLUMN_INT.add("dest_state");
		COLUMN_INT.add("state");
		COLUMN_INT.add("file_type");
		COLUMN_INT.add("p_id");
		COLUMN_INT.add("r_id");
		COLUMN_INT.add("depth_from");
		COLUMN_INT.add("depth_to");
		COLUMN_INT.add("error");
		COLUMN_INT.add("_prepared");

		COLUMN_LONG.add("cur_size");
		COLUMN_LONG.add("total_size");
		COLUMN_LONG.add("speed");
		COLUMN_LONG.add("finish_time");

		COLUMN_STR.add("account");
		COLUMN_STR.add("_from");
		COLUMN_STR.add("_to");
		COLUMN_STR.add("extras");
		COLUMN_STR.add("sha1");
		COLUMN_STR.add("file_id");
	}
	public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(
			"trans") {

		@Override
		public void createTable(Context context, SQLiteDatabase db) {

			StringBuilder sb = new StringBuilder();
			sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sb.append("account").append(" TEXT NOT NULL, ");
			sb.append("_from").append(" TEXT NOT NULL, ");
			sb.append("_to").append(" TEXT NOT NULL, ");
			sb.append("type").append(" INTEGER NOT NULL, ");
			sb.append("net_type").append(" INTEGER DEFAULT ")
					.append(NET_TYPE_WIFI).append(", ");
			sb.append("_order").append(" INTEGER, ");
			sb.append("priority").append(" INTEGER DEFAULT ")
					.append(PRIORITY_NORMAL).append(", ");
			sb.append("dest_state").append(" INTEGER,");
			sb.append("state").append(" INTEGER DEFAULT ").append(STATE_WAITING)
					.append(", ");
			sb.append("file_type").append(" INTEGER DEFAULT ")
					.append(FILE_TYPE_FILE).append(", ");
			sb.append("sha1").append(" TEXT, ");
			sb.append("file_id").append(" TEXT, ");
			sb.append("r_id").append(" INTEGER, ");
			sb.append("p_id").append(" INTEGER, ");
			sb.append("depth_from").append(" INTEGER, ");
			sb.append("depth_to").append(" INTEGER, ");
			sb.append("_prepared").append(" INTEGER DEFAULT 0, ");
			sb.append("extras").append(" TEXT, ");
			sb.append("error").append(" INTEGER, ");
			sb.append("cur_size").append(" LONG DEFAULT 0, ");
			sb.append("total_size").append(" LONG DEFAULT 0, ");
			sb.append("speed").append(" LONG, ");
			sb.append("finish_time").append(" LONG");
			SQLUtility.createTable(db, "trans", sb.toString());
			try {
				db.compileStatement("PRAGMA page_size = 1024;").execute();
				db.compileStatement("PRAGMA read_uncommitted = True;")
						.execute();
				db.compileStatement("PRAGMA auto_vacuum=1;").execute();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean updateTable(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			return false;
		}
	};
	private static Uri sContentUri;

	public static Uri getContentUri() {
		if (null == sContentUri) {
			sContentUri = Uri.withAppendedPath(MiDriveProvider.getContentUri(),
					"trans");
		}
		return sContentUri;
	}

	public TransItem(Cursor cursor) {
		super(cursor, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}

	public TransItem() {
		super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}

	/**
	 * Setters and getUncommitedValues share this object's lock, so collecting pending changes
	 * cannot interleave with a write from another thread.
	 */
	@Override
	public synchronized void setString(String key, String value) {
		super.setString(key, value);
	}

	@Override
	public synchronized void setLong(String key, long value) {
		super.setLong(key, value);
	}

	@Override
	public synchronized void setInt(String key, int value) {
		super.setInt(key, value);
	}

	@Override
	public void commitChange(ContentResolver resolver) {
		throw new IllegalArgumentException(
				"UnSupport operation, Use AbsThread.commotChange()!");
	}

	@Override
	public synchronized ContentValues getUncommitedValues(boolean move2Committed) {
		return super.getUncommitedValues(move2Committed);
	}

	public String getExtra(String key) {
		String str = getString("extras");
		return getExtra(str, key);
	}

	public boolean isPrepared() {
		return getInt("_prepared") > 0;
	}

	public boolean isUpload() {
		return getInt("type") == TYPE_UPLOAD;
	}

	public boolean isFile() {
		return getInt("file_type") == FILE_TYPE_FILE;
	}

	public boolean isDirectory() {
		return getInt("file_type") == FILE_TYPE_FOLDER;
	}

	public TransportService.Wait getWait(Context c) {
		return getWait(c, getInt("net_type"));
	}

	/**
	 * A wait already reported by TransportService takes precedence; otherwise only a Wi-Fi-only
	 * item waits, when NetworkHelper reports no network for these flags, and null means the item
	 * may run now.
	 */
	public static TransportService.Wait getWait(Context c, int net) {
		TransportService.Wait wait = TransportService.getWait(c);
		if (wait == null) {
			boolean wifi = (net == NET_TYPE_WIFI);
			if (wifi && !NetworkHelper.isNetworkAvailable(c, false, true)) {
				wait = TransportService.Wait.wifi;
			} else {
				wait = null;
			}
		}
		return wait;
	}

	public Uri getPathUri() {
		// The depth range is fixed at 0..0, and state, net type and priority are each passed as a
		// one-element array taken from this row.
		final int depthStart = 0;
		final int depthEnd = 0;
		int type = getInt("type");
		int fileType = getInt("file_type");
		String from;
		String to;
		from = getString("_from");
		to = getString("_to");
		return TransReq.generateUri(getString("account"), type, from,
				to, depthStart, depthEnd, fileType, new int[] { getInt("state") },
				new int[] { getInt("net_type") },
				new int[] { getInt("priority") });
	}

	/**
	 * Extras look like "/k1 EQUALS v1/k2 EQUALS v2/": the string is split on "/", then each piece
	 * on " EQUALS "; pieces without exactly two parts are ignored and the first matching key wins,
	 * so keys and values must contain neither separator. Empty or null input yields null.
	 */
	public static String getExtra(String str, String key) {
		String value = null;
		if (!TextUtils.isEmpty(str)) {
			String[] splits = str.split(EXTRAS_SPLITTER);
			for (String split : splits) {
				String[] values = split.split(EQUALS);
				if (values.length == 2) {
					if (values[0].equals(key)) {
						value = values[1];
						break;
					}
				}
			}
		}
		return value;
	}

	public static String appendExtra(String str, String key, String value) {

		// Removing first keeps one pair per key: appendExtra(null, "a", "1") gives "/a EQUALS 1/",
		// and appending b=2 to that gives "/a EQUALS 1/b EQUALS 2/".
		String result = removeExtra(str, key);
		result = _appendExtra(result, key, value);
		return result;
	}

	private static String _appendExtra(String str, String key, String value) {
		// The leading "/" puts every pair between two slashes, which isContainExtra and
		// buildExtraSelection match on.
		if (TextUtils.isEmpty(str)) {
			str = new String(EXTRAS_SPLITTER);
		}
		String seg = key + EQUALS + value + EXTRAS_SPLITTER;
		return str.concat(seg);
	}

	public static String removeExtra(String str, String key) {

		// Returns null for empty input but "" when every pair is removed; malformed pieces are
		// dropped while rebuilding.
		if (TextUtils.isEmpty(str))
			return null;

		String result = "";
		String[] splits = str.split(EXTRAS_SPLITTER);
		for (String split : splits) {
			String[] values = split.split(EQUALS);
			if (values.length == 2) {
				if (!values[0].equals(key)) {
					result = _appendExtra(result, values[0], values[1]);
				}
			}
		}
		return result;
	}

	/**
	 * 根据"/"分割路径，计算路径深度。
	 * 
	 * @param trim
	 * @return
	 */
	public static int getDepth(String trim) {
		// "a/b/c" splits into three parts and gives 2, "/a/b" also gives 2 through its leading
		// empty part, split drops trailing empties so "a/b/" gives 1, and null or "" give 0.
		int result = 0;
		if (trim != null) {
			String[] splits = trim.split("/");
			result = Math.max(0, splits.length - 1);
		}
		return result;
	}

	public String getError() {
		return getString("error");
	}

	public String getSha1() {
		return getString("sha1");
	}

	public static String buildExtraSelection(boolean state, String key,
			String value) {

		// sqlEscapeString quotes the pattern, but a % or _ inside key or value still acts as a
		// LIKE wildcard.
		String cond = " like "
				+ DatabaseUtils.sqlEscapeString("%/" + key + EQUALS + value
						+ "/%");
		String result;
		if (state) {
			result = "extras" + cond;
		} else {
			// NULL extras are added explicitly because NOT LIKE on NULL is not true and would drop
			// those rows from the negative match.
			String cond1 = "extras" + " is null";
			String cond2 = "extras" + " not " + cond;
			result = SQLUtility.or(cond1, cond2);
		}

		return result;
	}

	public static boolean isContainExtra(String extra, String key, String value) {
		boolean result = false;
		if (!TextUtils.isEmpty(extra)) {
			// The same slash-bounded match as buildExtraSelection, done in memory without
			// wildcards.
			String cond = EXTRAS_SPLITTER + key + EQUALS + value
					+ EXTRAS_SPLITTER;
			result = extra.contains(cond);
		}
		return result;
	}

	/**
	 * Marks rows by setting dest_state to STATE_DELETED rather than deleting them, in updates of
	 * at most 100 ids each.
	 */
	public static void cancel(ContentResolver resolver, Object... tids) {
		if (null != tids) {
			Object[] temp = new Object[100];
			for (int i = 0; i < tids.length; i += temp.length) {
				// The reused buffer is cleared first, so with 250 ids the third update gets ids
				// 200..249 followed by 50 nulls, not ids left from the previous chunk.
				Arrays.fill(temp, 0, temp.length, null);
				System.arraycopy(tids, i, temp, 0,
						Math.min(temp.length, tids.length - i));

				String where = SQLUtility.getSelectionWithTemplate(
						"%s IN ( %s )", "_id", SQLUtility.genInValue(temp));
				ContentValues values = new ContentValues(1);
				values.put("dest_state", STATE_DELETED);
				resolver.update(TransProvider.getContentUri(), values, where,
						null);
			}
		}
	}

	public long getSpeed() {
		return getLong("speed");
	}

	public long getFinishTime() {
		return getLong("finish_time");
	}

	public long getCurSize() {
		return getLong("cur_size");
	}

	public long getTotalSize() {
		return getLong("total_size");
	}

	/**
	 * Uploads go from local _from to remote _to and downloads the other way, so the direction
	 * picks the column here and in getLocal.
	 */
	public String getRemote() {
		return getString(isUpload() ? "_to" : "_from");
	}

	public String getLocal() {
		return getString(isUpload() ? "_from" : "_to");
	}

	public String getName() {
		// Uses _from for both directions, so an upload gives the local file's name and a download
		// the remote one's.
		String from = getString("_from");

		return new File(from).getName();
	}

	public int getState() {
		return getInt("state");
	}

	public int getType() {
		return getInt("type");
	}
}
