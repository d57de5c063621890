/*
 * Holds static helpers for checking external storage, changing menu items by id and building
 * FileInfo from a file path or a cursor row. The path-based getFileInfo reads the file system and
 * returns null for a file that does not exist. The cursor form reads the path column and then
 * calls it.
 */
package com.android.midrive.model;

import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;

public class Util {
    /**
     * Column indexes in a cursor. Only COLUMN_PATH is read in this class.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_PATH = 1;
    public static final int COLUMN_SIZE = 2;
    public static final int COLUMN_DATE = 3;

    public static boolean isSDCardReady() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the item even when it is null, so callers can tell whether the id was found.
     */
    public static MenuItem makeMenuItemVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
        return item;
    }

    public static void makeMenuItemIcon(Menu menu, int id, int resId) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setIcon(resId);
        }
    }

    public static void makeMenuItemTitle(Menu menu, int id, int resId) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setTitle(resId);
        }
    }

    /**
     * @return file info parsed from cursor
     */
    public static FileInfo getFileInfo(Cursor cursor) {
        // Reads from the cursor's current row, so the caller must already have moved the cursor to
        // a row.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        return getFileInfo(cursor.getString(COLUMN_PATH));
    }

    /**
     * Get a fileinfo object by file path
     *
     * @return fileInfo
     */
    public static FileInfo getFileInfo(String filePath) {
        FileInfo fileInfo = null;
        // An empty path or a missing file gives null. sha1 stays null and fileType stays
        // FILE_IN_VOLUME.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                fileInfo = new FileInfo();
                fileInfo.canRead = file.canRead();
                fileInfo.canWrite = file.canWrite();
                fileInfo.fileName = Util.getNameFromPath(filePath);
                fileInfo.modifyTime = file.lastModified();

                fileInfo.isDirectory = file.isDirectory();
                fileInfo.filePath = filePath;
                fileInfo.fileSize = file.length();
            }
        }
        return fileInfo;
    }

    /**
     * Returns a FileInfo with empty strings for name and path in place of nulls.
     */
    public static FileInfo getInvalidFileInfo() {
        FileInfo fileInfo;
        fileInfo = new FileInfo();
        fileInfo.canRead = false;
        fileInfo.canWrite = false;
        fileInfo.fileName = "";
        fileInfo.modifyTime = 0;

        fileInfo.isDirectory = false;
        fileInfo.filePath = "";
        fileInfo.fileSize = 0;
        return fileInfo;
    }

    public static String getNameFromPath(String s) {
        // For example, "/sdcard/a.txt" gives "a.txt" and "/sdcard/" gives "". A path with no
        // slash, such as "a.txt", also gives "". A null s throws NullPointerException.
        int pos = s.lastIndexOf('/');
        if (pos != -1) {
            return s.substring(pos + 1);
        }
        return "";
    }
}
