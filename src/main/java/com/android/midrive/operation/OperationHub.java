/*
 * Turns user file actions into calls on an IOperationListener, using the shared PasteFileHelper
 * singleton to hold a pending selection between two steps. Download, copy and move store the
 * checked files and a type in that singleton and call the listener with false.
 * onOperationButtonConfirm later reads the stored selection back, calls the listener with true for
 * copy and move (or doUpload for upload), and clears it. Delete, rename and create-folder first
 * show a dialog, and only call the listener once the user confirms or enters a name that passes
 * isNameIllegal. Every listener call is skipped when the listener is null.
 */
package com.android.midrive.operation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.midrive.R;
import com.android.midrive.model.FileInfo;
import com.android.midrive.model.PasteFileHelper;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.widget.TextInputDialog;

import java.util.ArrayList;

public class OperationHub {

    private Activity mContext;
    /**
     * May be null; every method checks it before use, so the UI steps (dialogs, toasts, stored
     * selections) still happen without a listener.
     */
    private IOperationListener mOperationListener;

    public OperationHub(Activity context, IOperationListener l) {
        mContext = context;
        mOperationListener = l;
    }

    public void onOperationDownload(ArrayList<FileInfo> checkedFileInfos) {
        // The stored selection and type outlive this call. onOperationButtonConfirm has no
        // DOWNLOAD case, so for a download a later confirm only clears the selection.
        PasteFileHelper.getInstance().setPasteInfos(checkedFileInfos, PasteFileHelper.DOWNLOAD);

        if (mOperationListener != null) {
            mOperationListener.doDownload(false, null, checkedFileInfos);
        }
    }

    public void onOperationCopy(ArrayList<FileInfo> checkedFileInfos) {
        // Passing false here marks the first step, where the files are only picked; the paste step
        // comes from onOperationButtonConfirm with true.
        PasteFileHelper.getInstance().setPasteInfos(checkedFileInfos, PasteFileHelper.COPY);

        if (mOperationListener != null) {
            mOperationListener.doCopy(false, checkedFileInfos);
        }
    }

    public void onOperationMove(ArrayList<FileInfo> checkedFileInfos) {
        PasteFileHelper.getInstance().setPasteInfos(checkedFileInfos, PasteFileHelper.MOVE);

        if (mOperationListener != null) {
            mOperationListener.doMove(false, checkedFileInfos);
        }
    }

    public void onOperationDelete(ArrayList<FileInfo> checkedFileInfos) {
        // The dialog's click handler runs later, so it works on this shallow copy of the list;
        // changes the caller makes to its list afterwards do not change what is deleted.
        final ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>(checkedFileInfos);

        Dialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.operation_delete_title)
                .setMessage(buildDeleteMessage(checkedFileInfos))
                .setPositiveButton(R.string.operation_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mOperationListener != null) {
                                    mOperationListener.doDelete(selectedFiles, true);
                                }
                            }
                        }).setNegativeButton(R.string.operation_cancel, null).create();
        dialog.show();
    }

    /**
     * Counts folders and files to choose the text. For example, 2 folders and 3 files gives the
     * folder prefix, then the plural files text for 3, then the plural folders text for 2; 1
     * folder alone gives delete_folder; 4 files alone give delete_files with 4.
     */
    public String buildDeleteMessage(ArrayList<FileInfo> checkedFileInfos) {
        StringBuilder msg = new StringBuilder();
        int cntDirectory = 0;
        for (FileInfo f : checkedFileInfos) {
            if (f.isDirectory) {
                cntDirectory++;
            }
        }
        // Whatever is not a directory counts as a file.
        int cntFile = checkedFileInfos.size() - cntDirectory;
        if (cntDirectory > 0) {
            msg.append(mContext.getString(R.string.operation_delete_message_folder));
            if (cntFile == 0) {
                msg.append(cntDirectory == 1 ? mContext.getString(R.string.delete_folder)
                        : mContext.getString(R.string.delete_folders, cntDirectory));
            } else {
                msg.append(mContext.getResources().getQuantityString(R.plurals.delete_files_confirm,
                        cntFile, cntFile));
                msg.append(mContext.getResources().getQuantityString(
                        R.plurals.delete_folders_confirm, cntDirectory, cntDirectory));
            }
        } else {
            // An empty list lands here with cntFile 0, so it uses the plural delete_files text
            // with 0 rather than delete_file.
            msg.append(cntFile == 1 ? mContext.getString(R.string.delete_file)
                    : mContext.getString(R.string.delete_files, cntFile));
        }
        return msg.toString();
    }

    public void onOperationRename(final FileInfo checkedFileInfo) {
        TextInputDialog dialog = new TextInputDialog(mContext,
                mContext.getString(R.string.operation_rename),
                mContext.getString(R.string.operation_rename_message), checkedFileInfo.fileName,
                checkedFileInfo.isDirectory,
                new TextInputDialog.OnFinishListener() {
                    @Override
                    public boolean onFinish(String text) {
                        // The boolean from doRenameFile is handed back to the dialog; it is false
                        // when the name fails isNameIllegal.
                        return doRenameFile(checkedFileInfo, text);
                    }
                });
        // The extension check is switched on for files only, since folder names have no extension.
        dialog.setCheckExt(!checkedFileInfo.isDirectory);
        dialog.show();
    }

    private boolean doRenameFile(FileInfo f, String text) {
        if (isNameIllegal(text, f.isDirectory)) {
            return false;
        }

        // If the new name equals the old one, nothing is sent to the listener, but true is still
        // returned, so the input counts as accepted.
        if (!f.fileName.equals(text) && mOperationListener != null) {
            mOperationListener.doRename(f, text);
        }
        return true;
    }

    public void onOperationCreateFolder() {
        TextInputDialog dialog = new TextInputDialog(mContext,
                mContext.getString(R.string.operation_create_folder),
                mContext.getString(R.string.operation_create_folder_message),
                mContext.getString(R.string.operation_create_folder),
                new TextInputDialog.OnFinishListener() {
                    @Override
                    public boolean onFinish(String text) {
                        return doCreateFolder(text);
                    }
                });
        dialog.show();
    }

    private boolean doCreateFolder(String text) {
        if (isNameIllegal(text, true)) {
            return false;
        }
        if (mOperationListener != null) {
            mOperationListener.doCreateFolder(text);
        }
        return true;
    }

    /**
     * Checks existence by querying the content provider rather than the file system; the path is
     * true only when the query returns at least one row.
     */
    public static boolean isFileExist(Context context, String filePath) {
        Cursor cursor = null;
        try {
            Uri uri = FileReq.generateAllUri(filePath, 0, 0, FileReq.FileType.ALL,
                    -1, null, FileReq.ActionRule.NOT_DO, false, false);
            // Any exception while building the URI or querying gives false, and the finally block
            // closes the cursor on every path, including the early returns.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns true when the name is rejected, and shows a toast for the first rule it breaks.
     * Checks run in order: empty after trimming, then forbidden characters or the names "." and
     * "..", then MiFile.isStable.
     */
    private boolean isNameIllegal(String text, boolean isDir) {
        String name = text.trim();
        boolean isIllegal = true;
        if (TextUtils.isEmpty(name)) {
            if (isDir) {
                showToast(R.string.folder_name_empty);
            } else {
                showToast(R.string.file_name_empty);
            }
        } else if (text.matches(".*[:/\\*?<>|\\\\].*") || text.equals(".") || text.equals("..")) {
            if (isDir) {
                showToast(R.string.folder_name_invalid);
            } else {
                showToast(R.string.file_name_invalid);
            }
        } else if (!MiFile.isStable(text)) {
            if (isDir) {
                showToast(R.string.folder_name_illegal);
            } else {
                showToast(R.string.file_name_invalid);
            }
        } else {
            isIllegal = false;
        }

        return isIllegal;
    }

    /**
     * Resolves the resource id to a string and passes it to the String overload.
     */
    public void showToast(int id) {
        if (mContext != null) {
            showToast(mContext.getString(id));
        }
    }

    public void showToast(String text) {
        if (mContext != null) {
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void onOperationButtonConfirm() {
        // Does nothing unless a selection is pending. The stored type picks the listener call; any
        // type without a case, such as DOWNLOAD, skips the listener.
        if (PasteFileHelper.getInstance().hasPasteInfos()) {
            ArrayList<FileInfo> selectedFiles = PasteFileHelper.getInstance().getPasteInfos();
            int type = PasteFileHelper.getInstance().getType();
            // 0: upload, 2: copy, 3: move
            switch (type) {
                case PasteFileHelper.UPLOAD:
                    if (mOperationListener != null) {
                        mOperationListener.doUpload(selectedFiles);
                    }
                    break;
                case PasteFileHelper.COPY:
                    if (mOperationListener != null) {
                        // true marks the paste step, as opposed to the false sent when the files
                        // were first picked.
                        mOperationListener.doCopy(true, selectedFiles);
                    }
                    break;
                case PasteFileHelper.MOVE:
                    if (mOperationListener != null) {
                        mOperationListener.doMove(true, selectedFiles);
                    }
                    break;
            }
            // Clearing after dispatch means a second confirm does nothing until a new selection is
            // stored.
            PasteFileHelper.getInstance().clearPasteInfos();
        }
    }

    /**
     * Cancel refreshes through the listener and then drops any pending selection, whatever its
     * type.
     */
    public void onOperationButtonCancel() {
        if (mOperationListener != null) {
            mOperationListener.doRefresh();
        }

        PasteFileHelper.getInstance().clearPasteInfos();
    }
}
