/*
 * Immutable value built by MiCloudFileClient.getCommitParameter from an UploadContext and turned
 * into the commit's JSON.
 */
package com.xiaomi.opensdk.file.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storage object of a commit: the upload id and the SHA-1 and size of the whole file.
 */
public class CommitParameter {

    private final String mUploadId;

    private final String mSha1;

    private final long mSize;

    /**
     * Package-private, so only code in this package creates it.
     */
    CommitParameter(String uploadId, String sha1, long size) {
        mUploadId = uploadId;
        mSha1 = sha1;
        mSize = size;
    }

    /**
     * {"uploadId":s,"sha1":hex,"size":L}
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put removes the key for a null value, so a commit without an upload id has no
        // uploadId field.
        json.put("uploadId", mUploadId);
        json.put("sha1", mSha1);
        json.put("size", mSize);
        return json;
    }
}
