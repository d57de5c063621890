/*
 * Declares the file actions a screen can trigger on selected FileInfo items: delete, copy, move,
 * create folder, rename, upload, download to a local path, and refresh. Implementers decide how
 * each action runs.
 */
package com.android.midrive.operation;

import com.android.midrive.model.FileInfo;

import java.util.ArrayList;

public interface IOperationListener {
    void doDelete(ArrayList<FileInfo> fileInfos, boolean withProgress);

    void doCopy(boolean paste, ArrayList<FileInfo> fileInfos);

    void doMove(boolean paste, ArrayList<FileInfo> fileInfos);

    void doCreateFolder(String name);

    void doRename(FileInfo fileInfo, String newName);

    void doUpload(ArrayList<FileInfo> fileInfos);

    void doDownload(boolean paste, String localPath,
            ArrayList<FileInfo> fileInfos);

    void doRefresh();
}
