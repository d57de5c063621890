/*
 * Built from the file's hashes by MiCloudFileClient.getRequestUploadParameter; the MIME type can
 * be set any time before toJsonObject.
 */
package com.xiaomi.opensdk.file.model;

import cn.raldemex.android.kss.upload.UploadFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storage object of an upload request: size, SHA-1 and blocks of the file, and its MIME type.
 */
public class RequestUploadParameter {

    private final UploadFileInfo mFileInfo;

    /**
     * Null until setFileMimeType is called; JSONObject.put then leaves mimeType out of the JSON.
     */
    private String mFileMimeType;

    RequestUploadParameter(UploadFileInfo fileInfo) {
        mFileInfo = fileInfo;
    }

    public void setFileMimeType(String mimeType) {
        mFileMimeType = mimeType;
    }

    /**
     * {"size":L,"sha1":hex,"mimeType":s,"blocks":[{"sha1":hex,"size":L},...]}
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = mFileInfo.toJson();
        json.put("mimeType", mFileMimeType);
        return json;
    }
}
