/*
 * Keeps one shared list of FileInfo items waiting to be pasted, together with an operation type:
 * upload, download, copy or move. The list is filled either by copying a given list or from file
 * URIs, and read back as the live list, so clearing it also empties references callers still hold.
 */
package com.android.midrive.model;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.ArrayList;

public class PasteFileHelper {
    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;
    public static final int COPY = 2;
    public static final int MOVE = 3;

    private int mType;
    private ArrayList<FileInfo> mFileInfos = new ArrayList<FileInfo>();
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PasteFileHelper sInstance;

    public static PasteFileHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PasteFileHelper();
        }
        return sInstance;
    }

    private PasteFileHelper() {
    }

    /**
     * Clearing also empties any list a caller got earlier from getPasteInfos. The new list is a
     * copy of fileInfos, taken before the clear, so that list may be passed back in.
     */
    public void setPasteInfos(ArrayList<FileInfo> fileInfos, int type) {
        ArrayList<FileInfo> infos = new ArrayList<FileInfo>(fileInfos);
        mFileInfos.clear();
        mFileInfos = infos;
        mType = type;
    }

    /**
     * A null or empty list returns at once and leaves the previous items and type untouched.
     */
    public void setUploadInfos(ArrayList<Uri> uriList) {
        if (uriList == null || uriList.isEmpty()) {
            return;
        }

        // This clears the current list in place, so a list returned earlier by getPasteInfos is
        // emptied too.
        mFileInfos.clear();

        for (Uri uri : uriList) {
            if (uri != null) {
                String schema = uri.getScheme();
                // Only file URIs are kept, and then only if the path exists. Content URIs are
                // dropped silently, and the type is still set to UPLOAD even if nothing was added.
                if (ContentResolver.SCHEME_FILE.equals(schema)) {
                    FileInfo fileInfo = Util.getFileInfo(uri.getPath());
                    if (fileInfo != null) {
                        mFileInfos.add(fileInfo);
                    }
                }
            }
        }

        mType = UPLOAD;
    }

    /**
     * Returns the live list, not a copy. Changes made by the caller show here.
     */
    public ArrayList<FileInfo> getPasteInfos() {
        return mFileInfos;
    }

    public boolean hasPasteInfos() {
        return mFileInfos.size() > 0;
    }

    public void clearPasteInfos() {
        mFileInfos.clear();
    }

    /**
     * mType starts at 0, which equals UPLOAD, so isUpload is true before any set call.
     */
    public int getType() {
        return mType;
    }

    public boolean isUpload() {
        return mType == UPLOAD;
    }

    public boolean isDownload() {
        return mType == DOWNLOAD;
    }
}
