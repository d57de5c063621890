package com.android.midrive.operation;

import com.android.midrive.model.FileInfo;

import java.util.ArrayList;

/**
 * Callbacks for file operations on the selected FileInfo lists: delete, copy, move, create folder,
 * rename, upload, download and refresh.
 */
public interface IOperationListener {
    void doDelete(ArrayList<FileInfo> selectedItems, boolean isDeleteLocal);

    void doCopy(boolean isDeleteSource, ArrayList<FileInfo> destFiles);

    void doMove(boolean isDeleteSource, ArrayList<FileInfo> destFiles);

    void doCreateFolder(String name);

    void doRename(FileInfo fileInfo, String newName);

    void doUpload(ArrayList<FileInfo> destFiles);

    void doDownload(boolean doDownload, String localPath,
            ArrayList<FileInfo> destFiles);

    void doRefrsh();
}
