/*
 * Keeps the LocalIndex table of local files and their SHA-1s in step with storage, deciding once
 * per start, one second after onCreate, what to run. If preferences hold no completion time,
 * ImportProcess copies rows with a SHA-1 from each disk's .localInfo.db under the configured store
 * root into the index, skipping remotes already indexed and saving the last _id reached per
 * database file. Otherwise, once CHECK_DUR has passed since the stored time, CheckProcess
 * re-hashes changed files and removes rows for files that are gone. Both runnables work on their
 * own thread and end by storing the current time, which decides the next start's choice.
 */
package com.android.midrive.provider.local;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.Config;
import com.android.midrive.ConfigFactory;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.SimpleSubProvider;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.Encode;
import com.android.midrive.util.ExternalDatabaseHelper;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.Preferences;
import com.android.midrive.util.SQLUtility;
import com.android.midrive.util.VolumeUtils;

import java.io.File;
import java.util.ArrayList;

public class LocalIndexProvider extends SimpleSubProvider<MiDriveProvider> {
	private static final String LOG_TAG = "LocalIndexProvider";
	private static final String PREF_KEY_LATEST_CHECK_TIME = "LocalIndex:latest_check_time";
	/**
	 * Seven days in milliseconds (1000*60*60*24*7 = 604,800,000); it spaces the startup checks and
	 * also marks an index row as due when its checktime is older than this.
	 */
	private static final long CHECK_DUR = 1000 * 60 * 60 * 24 * 7;

	private final Preferences mPreferences;

	public LocalIndexProvider(MiDriveProvider parent, String authority) {
		super(parent, authority, LocalIndex.class, true);
		mPreferences = Preferences.getWithAccount(mContext, null);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// 延迟开始校验
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Runs on the looper of the thread that built the Handler; a stored time of zero
				// or less, including the -1 default, means no pass has ever finished, so the full
				// import runs instead of a check.
				final long latest = mPreferences.getLong(
						PREF_KEY_LATEST_CHECK_TIME, -1);
				if (latest <= 0) {

					new Thread(new ImportProcess()).start();
				} else {
					// abs() makes a clock moved back by a week or more also start a check.
					if (Math.abs(System.currentTimeMillis() - latest) >= CHECK_DUR) {

						new Thread(new CheckProcess()).start();
					}
				}
			}
		}, 1000);

	}

	private class ImportProcess implements Runnable {

		@Override
		public void run() {

			Config config = ConfigFactory.getConfig(mContext);
			File root = config.getStoreRoot();
			File[] disks = root.listFiles();
			if (disks == null) {
				end();
				return;
			}
			for (File disk : disks) {
				if (!disk.isDirectory() || disk.getName().startsWith("."))
					continue;
				File dbfile = new File(disk, ".localInfo.db");
				importDB(dbfile);
			}
			end();
		}

		private void importDB(File dbfile) {
			if (!dbfile.exists() || !dbfile.isFile())
				return;
			ExternalDatabaseHelper helper = null;
			// The progress key contains the database path, so each disk's file resumes on its own.
			final String key = "LocalIndex:importDB-" + dbfile.getAbsolutePath();
			Cursor cursor = null;
			try {
				final String lastId = mPreferences.getString(key, null);
				String selection = null;
				String[] selectionArgs = null;
				// With a saved id only rows with a larger _id are read, and with the ascending
				// order this skips everything an earlier run handled before it stopped short of
				// end().
				if (!TextUtils.isEmpty(lastId)) {
					selection = SQLUtility.getSelectionWithTemplate("%s>?",
							"_id");
					selectionArgs = new String[] { lastId };
				}
				helper = new ExternalDatabaseHelper(mContext, dbfile, LocalFile.DATABASE_VERSION,
						false, new DatabaseHelper.DBBuilder[] { LocalFile.BUILDER });
				cursor = helper.query("localInfo", null, selection,
						selectionArgs, null, null, "_id asc");
				ArrayList<ContentValues> array = new ArrayList<ContentValues>(
						100);
				int id = 0;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					final LocalFile file = new LocalFile(cursor);
					if (!TextUtils.isEmpty(file.getSha1())) {
						// id follows the latest row with a SHA-1, whether it gets inserted or not,
						// so the saved position can run past rows skipped as already indexed.
						id = file.getId();
						LocalIndex p = LocalIndex.getByRemote(mResolver,
								file.getRemote());
						// Rows whose remote is already indexed are left alone, so repeating the
						// import adds no second row for the same remote.
						if (null == p) {
							p = new LocalIndex();
							p.setPath(file.getPath());
							p.setRemote(file.getRemote());
							p.setModTime(file.getModTime());
							p.setSize(file.getSize());
							p.setSha1(file.getSha1());
							p.setChecked();
							ContentValues values = p.getAllValues(false, false);
							array.add(values);
							// Batches of 100: with new rows of ids 1..250, inserts happen at 100
							// and 200 and the last 50 after the loop, saving ids 100, 200 and 250.
							if (array.size() >= 100) {
								mResolver.bulkInsert(LocalIndex
										.getContentUri(),
										array.toArray(new ContentValues[array
												.size()]));
								array.clear();
								// 持久化ID
								mPreferences.edit()
										.putString(key, String.valueOf(id))
										.commit();
							}
						}
					}
					cursor.moveToNext();
				}
				if (!array.isEmpty()) {
					mResolver.bulkInsert(LocalIndex.getContentUri(),
							array.toArray(new ContentValues[array.size()]));
					array.clear();
					// 持久化ID
					mPreferences.edit().putString(key, String.valueOf(id))
							.commit();
				}
			} catch (Exception e) {
				// A failure stops this file only; batches already inserted and their saved id
				// stay, and run() goes on to the next disk.
				Log.w(LOG_TAG, "Failed import from " + dbfile.getAbsolutePath(),
						e);
			} finally {
				MoreCloseables.closeQuietly(LOG_TAG, cursor);
				if (null != helper) {
					helper.close();
				}
			}

		}

		/**
		 * Storing a positive time ends the import phase: later starts skip ImportProcess and only
		 * consider CheckProcess.
		 */
		private void end() {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong(PREF_KEY_LATEST_CHECK_TIME,
					System.currentTimeMillis());
			editor.commit();
		}
	}

	/**
	 * Re-validates index rows whose checktime is older than CHECK_DUR, oldest first, against the
	 * file system and then stores the completion time.
	 */
	private class CheckProcess implements Runnable {

		@Override
		public void run() {
			VolumeUtils.VolumeInfo[] volumes = VolumeUtils.getVolumeList(mContext);
			final String selection = SQLUtility.getSelectionWithTemplate(
					"%s<?", "checktime");
			final String[] selectionArgs = {
					String.valueOf(System.currentTimeMillis() - CHECK_DUR)
							};
			Cursor cursor = null;
			try {
				cursor = mResolver.query(LocalIndex.getContentUri(), null,
						selection, selectionArgs, "checktime asc");

				cursor.moveToFirst();
				for (; !cursor.isAfterLast(); cursor.moveToNext()) {
					final LocalIndex index = new LocalIndex(cursor);
					String path = index.getPath();
					File file = new File(path);
					if (file.exists() && file.isFile()) {
						long size = file.length();
						long time = file.lastModified();
						// A size change or a modification time off by more than
						// LocalIndex.SAFE_DUR means the content may differ, so the SHA-1 is
						// recomputed by reading the whole file before the row is committed.
						if (size != index.getSize()
								|| Math.abs(time - index.getModTime()) > LocalIndex.SAFE_DUR) {
							index.setSha1(Encode.SHA1Encode(file));
							index.setModTime(time);
							index.setSize(size);
							index.setChecked();
							index.commitChange(mResolver);
						}
					} else {
						// Missing file: on a known volume the row is deleted only while that
						// volume is mounted, so entries on removed storage survive until it
						// returns; a path on no known volume is deleted at once.
						VolumeUtils.VolumePath volumePath = VolumeUtils.getVolumePath(file,
								volumes);
						if (null != volumePath.volume) {
							if (TextUtils.equals(volumePath.volume.mState,
									"mounted")) {
								// 如果外部存储中不存在，且已经mount，则删除
								index.delete(mResolver);
							}
						} else {
							// 不在存储中的文件，删除
							index.delete(mResolver);
						}
					}

				}
			} finally {
				MoreCloseables.closeQuietly(LOG_TAG, cursor);
			}
			end();
		}

		private void end() {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong(PREF_KEY_LATEST_CHECK_TIME,
					System.currentTimeMillis());
			editor.commit();
		}

	}
}
