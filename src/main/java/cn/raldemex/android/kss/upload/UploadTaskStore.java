/*
 * Serializes a KssUploadInfo as one JSON text per int task key in a private preferences file. The
 * text holds the file info as JSON, the request result as its own JSON text, and the indexes of
 * finished blocks. KssUploader calls putUploadInfo after every block; getUploadInfo rebuilds the
 * object and deletes entries it cannot parse.
 */
package cn.raldemex.android.kss.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.kss.IDataFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the state of unfinished uploads in shared preferences, one entry per task key, so an
 * upload can go on where it stopped. The request result is stored as its JSON text and built
 * again through the IDataFactory.
 */
public class UploadTaskStore {
    private static final String LOG_TAG = "UploadTaskStore";

    private static final String PREFS_NAME = "kss_upload_tasks";

    private final SharedPreferences mPrefs;

    private final IDataFactory mDataFactory;

    public UploadTaskStore(Context context, IDataFactory dataFactory) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mDataFactory = dataFactory;
    }

    /**
     * The stored state for key, or null when there is none or it can no longer be read.
     */
    public KssUploadInfo getUploadInfo(int key) {
        // Keys are the decimal text of the int, so task -12 is stored under "-12".
        String text = mPrefs.getString(String.valueOf(key), null);
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            UploadFileInfo fileInfo = UploadFileInfo.fromJson(json.getJSONObject("file"));
            KssUploadInfo info = new KssUploadInfo(fileInfo,
                    mDataFactory.createUploadRequestResult(json.getString("request")));
            JSONArray finished = json.getJSONArray("finished");
            for (int i = 0; i < finished.length(); i++) {
                // An index at or past the stored block count makes setBlockFinished throw
                // IndexOutOfBoundsException, which drops the entry just like bad JSON.
                info.setBlockFinished(finished.getInt(i));
            }
            return info;
        } catch (JSONException | KscException | IndexOutOfBoundsException e) {
            Log.w(LOG_TAG, "drop unreadable upload state " + key, e);
            // Removing the entry makes the next call return null at once, so the caller starts a
            // fresh request.
            removeUploadInfo(key);
            return null;
        }
    }

    public void putUploadInfo(int key, KssUploadInfo info) {
        try {
            JSONArray finished = new JSONArray();
            // Only finished indexes are written: blocks 0 and 2 of 3 give [0,2].
            for (int i = 0; i < info.getFileInfo().getBlockCount(); i++) {
                if (info.isBlockFinished(i)) {
                    finished.put(i);
                }
            }
            JSONObject json = new JSONObject();
            json.put("file", info.getFileInfo().toJson());
            json.put("request", info.getRequestResult().toJsonString());
            json.put("finished", finished);
            // commit writes before returning, so the saved state matches the block just marked
            // even if the process stops right after.
            mPrefs.edit().putString(String.valueOf(key), json.toString()).commit();
        } catch (JSONException e) {
            // When the JSON cannot be built the failure is only logged, and any earlier entry for
            // the key stays.
            Log.w(LOG_TAG, "can't store upload state " + key, e);
        }
    }

    public void removeUploadInfo(int key) {
        mPrefs.edit().remove(String.valueOf(key)).commit();
    }
}
