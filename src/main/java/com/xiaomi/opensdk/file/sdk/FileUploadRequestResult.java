/*
 * Parses the storage object once, in the constructor, into an upload id, a block count and URLs
 * for the blocks still to send, and keeps the original text for toJsonString. The storage layer
 * reads it through IKssUploadRequestResult, where needUploadBlock and getBlockUrl both use the URL
 * map.
 */
package com.xiaomi.opensdk.file.sdk;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.kss.IKssUploadRequestResult;
import cn.raldemex.android.kss.KssDef;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storage object of the drive's upload request answer:
 * {"exists":false,"uploadId":s,"blocks":[{"index":i,"exists":bool,"url":s},...]}.
 */
public class FileUploadRequestResult implements IKssUploadRequestResult {

    private final String mJson;

    private final String mUploadId;

    /**
     * URL per index of each block the server asked for.
     */
    private final Map<Integer, String> mBlockUrls = new HashMap<>();

    private int mBlockCount;

    public FileUploadRequestResult(JSONObject storage) throws JSONException {
        // Kept as given, so create(toJsonString()) rebuilds an equal result.
        mJson = storage.toString();
        mUploadId = storage.getString("uploadId");
        JSONArray blocks = storage.optJSONArray("blocks");
        // A missing blocks array leaves no URLs and a block count of 0.
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            int index = block.getInt("index");
            // A block marked exists is on the server already and gets no URL.
            if (!block.optBoolean("exists")) {
                mBlockUrls.put(index, block.getString("url"));
            }
            // The count follows the highest index, not the array length: indexes 0, 1 and 4 give
            // 5, and blocks 2 and 3 then count as not needed.
            mBlockCount = Math.max(mBlockCount, index + 1);
        }
    }

    /**
     * Builds the result from the JSON text of the storage object.
     */
    public static IKssUploadRequestResult create(String json) throws KscException {
        try {
            return new FileUploadRequestResult(new JSONObject(json));
        } catch (JSONException e) {
            // A parse error reaches the storage layer as its own exception type, with the
            // server-data code.
            throw new KscException(KssDef.ERROR_SERVER_DATA, "Bad upload request result: " + json, e);
        }
    }

    @Override
    public String getUploadId() {
        return mUploadId;
    }

    @Override
    public int getBlockCount() {
        return mBlockCount;
    }

    @Override
    public boolean needUploadBlock(int index) {
        return mBlockUrls.containsKey(index);
    }

    @Override
    public String getBlockUrl(int index) {
        return mBlockUrls.get(index);
    }

    @Override
    public String toJsonString() {
        return mJson;
    }
}
