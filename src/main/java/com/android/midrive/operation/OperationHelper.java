/*
 * Turns file actions on the user's drive account into calls on a file-operation service or on
 * TransportHelper, then reports each outcome to a caller-supplied Handler. The actions are
 * creating a folder, deleting, copying, moving, renaming and queuing downloads and uploads. Each
 * public do* method packs its arguments into a Bundle under the private ARG keys and passes it to
 * doRealFileOperation. That method hands a callback to ServiceManager.callAfterReady and, in
 * onServiceReady, dispatches by operation type: service actions go through doActionFileOperation
 * and answer in an ICallback, while transfers run on a new thread in doTransFileOperation. Every
 * path ends in handleFileOperationCallback, which sends the same Bundle, cleared and refilled with
 * reply extras, as the Message data. The static helpers query the file provider and pick a free
 * name by appending (1), (2) and so on.
 */
package com.android.midrive.operation;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.midrive.MiDriveApplication;
import com.android.midrive.api.MiDriveApi;
import com.android.midrive.api.MiException;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.service.ServiceManager;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.IFileOperService;
import com.android.midrive.service.aidl.Result;
import com.android.midrive.util.PathUtil;

import java.io.File;

public class OperationHelper {
    
    private static final String LOG_TAG = "MiDriveFileOperationHelper";
    
    /**
     * Private Bundle keys for the raw arguments of a do* call. Their meaning depends on the
     * operation: ARG_1 is the new parent for a move but the source path for a copy. Each handler
     * reads them and then clears the Bundle.
     */
    private static final String FILE_OPERATION_ARG_1 = "file_operation_arg_1";
    
    private static final String FILE_OPERATION_ARG_2 = "file_operation_arg_2";
    
    private static final String FILE_OPERATION_ARG_3 = "file_operation_arg_3";
    
    /**
     * Values placed in Message.arg1 by sendCallBackMessage, so the handler reads arg1 as 1 for
     * success and 0 for failure.
     */
    public static final int OPERATION_FAILED = 0;
    
    public static final int OPERATION_SUCCESS = 1;
    
    /**
     * Operation type codes, used both to dispatch in doRealFileOperation and as Message.what of
     * the reply, so a handler switches on these values. Codes 0 to 2 run on a worker thread; codes
     * 5 to 11 go to the file-operation service.
     */
    public static final int OPERATION_ADD_DIRECT_DOWNLOAD_TASK_DONE = 0;
    
    public static final int OPERATION_ADD_DOWNLOAD_TASK_DONE = 1;
    
    public static final int OPERATION_ADD_UPLOAD_TASK_DONE = 2;
    
    public static final int OPERATION_COPY_DONE = 5;
    
    public static final int OPERATION_CREATE_NEW_FOLDER_DONE = 6;
    
    public static final int OPERATION_DELETE_DONE = 7;
    
    public static final int OPERATION_MOVE_DONE = 10;
    
    public static final int OPERATION_RENAME_DONE = 11;
    
    public static final int SERVER_DENY_READ_ONLY = 100;
    
    /**
     * Reply Bundle keys for the affected path and the target parent. For a copy, the target key
     * holds the full target path before any clash renaming.
     */
    public static final String EXTRA_OPERATION_FILE_PATH = "extra_operation_file_path";
    
    public static final String EXTRA_OPERATION_NEW_PARENT_PATH = "extra_operation_new_parent_path";
    
    public static final String EXTRA_CALL_BACK_NAME = "extra_call_back_name";
    
    public static final String EXTRA_CALL_BACK_TASK_ID = "extra_call_back_task_id";
    
    /**
     * The batch transfer paths only ever set this to true; the single direct download stores its
     * comparison either way. An absent key reads as false in handleFileOperationCallback.
     */
    public static final String EXTRA_OPERATION_SUCCESS = "extra_operation_success";
    
    public static final String EXTRA_OVER_SPACE_ERROR = "extra_over_space_error";
    
    /**
     * Filled from a MiException when a service action fails, so the receiver gets the error code
     * and the retry time.
     */
    public static final String EXTRA_ERROR_CODE = "extra_error_code";
    
    public static final String EXTRA_RETRY_TIME = "extra_retry_time";
    
    public static final String EXTRA_FILE_EXIST = "extra_file_exist";
    
    /**
     * Target of reply messages; may be null, in which case sendCallBackMessage sends nothing.
     */
    private Handler mCallbackHandler;
    
    private TransportHelper mTransportHelper;
    
    private ServiceManager mServiceManager;
    
    private Activity mContext;
    
    private MiDriveApi mMiDriveApi;
    
    
    /**
     * Needs a non-null Activity. Its ContentResolver backs TransportHelper, and it is kept for the
     * provider queries made through getValidPath and isFile.
     */
    public OperationHelper(Handler callbackHandler, Activity context) {
        mCallbackHandler = callbackHandler;
        mTransportHelper = new TransportHelper(context.getContentResolver());
        mContext = context;
        mServiceManager = MiDriveApplication.getInstance().getServiceManager();
        mMiDriveApi = new MiDriveApi(context);
    }
    
    /**
     * Every operation goes through this hook, so a subclass can override it to change how the
     * service callback is run.
     */
    protected void serviceCall(ServiceManager.Callback cb) {
        mServiceManager.callAfterReady(cb);
    }
    
    /**
     * Runs one of the five service actions. It reads the raw ARG values, clears the Bundle and
     * refills it with reply extras before the call, so the same object reaches
     * handleFileOperationCallback from done(). A RemoteException thrown while starting the call
     * passes a null Bundle and Result, which reports failure with no extras.
     */
    private void doActionFileOperation(ServiceManager mgr, int fileOperationType, final Bundle operationParams, 
            final boolean needCallback) {
        try {
            final String account = mMiDriveApi.getAccountName();
            IFileOperService serv = mgr.getService(IFileOperService.class);
            switch (fileOperationType) {
                case OPERATION_CREATE_NEW_FOLDER_DONE:
                    String parentPath = operationParams.getString(FILE_OPERATION_ARG_1);
                    final String newName = operationParams.getString(FILE_OPERATION_ARG_2);
                    // The new folder path is parent plus name; unlike copy and move, no clash
                    // check runs here.
                    String newFolderPath = new File(parentPath, newName).getAbsolutePath();
                    
                    // Only the name is returned, and it is put inside done(), after the Bundle was
                    // emptied.
                    operationParams.clear();
                    serv.mkdirs(account, newFolderPath, new ICallback.Stub() {
                        
                        @Override
                        public void done(Result result) throws RemoteException {
                            operationParams.putString(EXTRA_CALL_BACK_NAME, newName);
                            handleFileOperationCallback(OPERATION_CREATE_NEW_FOLDER_DONE, operationParams, result, needCallback);
                        }
                        
                    });
                    break;
                case OPERATION_DELETE_DONE:
                    final String filePath = operationParams.getString(FILE_OPERATION_ARG_1);
                    operationParams.clear();
                    operationParams.putString(EXTRA_OPERATION_FILE_PATH, filePath);
                    serv.delete(account, filePath, new ICallback.Stub() {
                        
                        @Override
                        public void done(Result result) throws RemoteException {
                            handleFileOperationCallback(OPERATION_DELETE_DONE, operationParams, result, needCallback);
                        }
                        
                    });
                    break;
                case OPERATION_COPY_DONE:
                    final String from = operationParams.getString(FILE_OPERATION_ARG_1);
                    String parent = operationParams.getString(FILE_OPERATION_ARG_2);
                    // The ARG_2 value is a destination directory: the source's own name is
                    // appended to it.
                    String toCopy = new File(parent, PathUtil.parseName(from)).getAbsolutePath();
                    
                    operationParams.clear();
                    operationParams.putString(EXTRA_OPERATION_FILE_PATH, from);
                    // The reply stores the target before getValidPath runs, so if a clash renames
                    // the copy to a(1).txt, the reply still holds the plain a.txt path.
                    operationParams.putString(EXTRA_OPERATION_NEW_PARENT_PATH, toCopy);
                    
                    // Asks the provider whether the target exists and takes the first free
                    // variant; for example, a taken /d/a.txt gives /d/a(1).txt.
                    toCopy = getValidPath(mContext, toCopy);
                    serv.copy(account, from, toCopy, new ICallback.Stub() {

                        @Override
                        public void done(Result result) throws RemoteException {
                            handleFileOperationCallback(OPERATION_COPY_DONE, operationParams, result, needCallback);
                        }
                    });
                    break;
                case OPERATION_MOVE_DONE:
                    String parentDir = operationParams.getString(FILE_OPERATION_ARG_1);
                    final String fromMove = operationParams.getString(FILE_OPERATION_ARG_2);
                    String moveName = PathUtil.parseName(fromMove);
                    
                    operationParams.clear();
                    operationParams.putString(EXTRA_OPERATION_FILE_PATH, fromMove);
                    operationParams.putString(EXTRA_OPERATION_NEW_PARENT_PATH, parentDir);

                    // Builds the target with a literal slash and resolves clashes the same way as
                    // a copy.
                    final String moveNew = getValidPath(mContext,parentDir + "/" + moveName);
                    serv.move(account, fromMove, moveNew, new ICallback.Stub() {
                        
                        @Override
                        public void done(Result result) throws RemoteException {
                            handleFileOperationCallback(OPERATION_MOVE_DONE, operationParams, result, needCallback);
                        }
                    });
                    break;
                case OPERATION_RENAME_DONE:
                    String oldParent = operationParams.getString(FILE_OPERATION_ARG_1);
                    final String oldPath = operationParams.getString(FILE_OPERATION_ARG_2);
                    String newFileName = operationParams.getString(FILE_OPERATION_ARG_3);
                    
                    operationParams.clear();
                    operationParams.putString(EXTRA_OPERATION_FILE_PATH, oldPath);
                    // The reply name is the old file name, not the new one.
                    operationParams.putString(EXTRA_CALL_BACK_NAME, PathUtil.parseName(oldPath));
                    operationParams.putString(EXTRA_OPERATION_NEW_PARENT_PATH, oldParent);
                    
                    // Rename does not run getValidPath, so the target is passed to the service as
                    // given.
                    final String rename = new File(oldParent, newFileName).getPath();
                    serv.rename(account, oldPath, rename, new ICallback.Stub() {
                        
                        @Override
                        public void done(Result result) throws RemoteException {
                                    handleFileOperationCallback(OPERATION_RENAME_DONE, operationParams, result, needCallback);
                        }
                    });
                    break;
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "do action file operation failed, the file operation type is "
                    + fileOperationType, e);
            // Null extras make handleFileOperationCallback report failure with no error code.
            handleFileOperationCallback(fileOperationType, null, null, needCallback);
        }
    }
    
    /**
     * Queues one download per remote path into the local directory parentPath; the reply arrives
     * as OPERATION_ADD_DOWNLOAD_TASK_DONE.
     */
    public void doAddDownloadTask(String parentPath, String[] downloadFilePaths, boolean needCallback) {
        Bundle operationParams = new Bundle();
        operationParams.putString(FILE_OPERATION_ARG_1, parentPath);
        operationParams.putStringArray(FILE_OPERATION_ARG_2, downloadFilePaths);
        doRealFileOperation(OPERATION_ADD_DOWNLOAD_TASK_DONE, operationParams, needCallback);
    }
    
    /**
     * Queues one upload per local path into the remote directory parentPath.
     */
    public void doAddUploadTask(String parentPath, String[] uploadFilePaths, boolean needCallback) {
        Bundle operationParams = new Bundle();
        operationParams.putString(FILE_OPERATION_ARG_1, parentPath);
        operationParams.putStringArray(FILE_OPERATION_ARG_2, uploadFilePaths);
        doRealFileOperation(OPERATION_ADD_UPLOAD_TASK_DONE, operationParams, needCallback);
    }
    
    public void doCreateNewFolder(String parentPath,String newName, boolean needCallback) {
        Bundle operationParams = new Bundle();
        operationParams.putString(FILE_OPERATION_ARG_1, parentPath);
        operationParams.putString(FILE_OPERATION_ARG_2, newName);
        doRealFileOperation(OPERATION_CREATE_NEW_FOLDER_DONE, operationParams, needCallback);
    }
    
    /**
     * The to argument is the destination directory, not a full target path.
     */
    public void doCopy(String from,String to, boolean needCallback) {
        Bundle operationParams = new Bundle();
        operationParams.putString(FILE_OPERATION_ARG_1, from);
        operationParams.putString(FILE_OPERATION_ARG_2, to);
        doRealFileOperation(OPERATION_COPY_DONE, operationParams, needCallback);
    }
    
    public void doDelete(String filePath, boolean needCallback) {
        Bundle operationParams = new Bundle();
        operationParams.putString(FILE_OPERATION_ARG_1, filePath);
        doRealFileOperation(OPERATION_DELETE_DONE, operationParams, needCallback);
    }
    
    /**
     * Argument order is the new parent first, then the file to move.
     */
    public void doMove(String newParentPath,String filePath, boolean needCallback) {
        Bundle operationParams = new Bundle();
        operationParams.putString(FILE_OPERATION_ARG_1, newParentPath);
        operationParams.putString(FILE_OPERATION_ARG_2, filePath);
        doRealFileOperation(OPERATION_MOVE_DONE, operationParams, needCallback);
    }
    
    /**
     * Despite its name, newParentPath is the directory that holds the renamed item, and newName is
     * joined to it.
     */
    public void doRename(String newParentPath, String filePath, String newName, boolean needCallback) {
        Bundle operationParams = new Bundle();
        operationParams.putString(FILE_OPERATION_ARG_1, newParentPath);
        operationParams.putString(FILE_OPERATION_ARG_2, filePath);
        operationParams.putString(FILE_OPERATION_ARG_3, newName);
        doRealFileOperation(OPERATION_RENAME_DONE, operationParams, needCallback);
    }
    
    
    /**
     * Dispatch happens only when the service manager calls onServiceReady. Transfers do provider
     * and disk work and can loop over many files, so each runs on its own new thread; service
     * actions return at once and answer asynchronously. A type that matches no case produces no
     * reply.
     */
    private void doRealFileOperation(final int fileOperationType, final Bundle operationParams, final boolean needCallback) {
        serviceCall(new AbsCallback() {
            
            @Override
            public void onServiceReady(final ServiceManager mgr) {
                switch (fileOperationType) {
                    case OPERATION_ADD_DIRECT_DOWNLOAD_TASK_DONE:
                    case OPERATION_ADD_DOWNLOAD_TASK_DONE:
                    case OPERATION_ADD_UPLOAD_TASK_DONE:
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                doTransFileOperation(fileOperationType, operationParams, needCallback);
                            }
                        });
                        
                        thread.start();
                        break;
                    case OPERATION_COPY_DONE:
                    case OPERATION_CREATE_NEW_FOLDER_DONE:
                    case OPERATION_DELETE_DONE:
                    case OPERATION_MOVE_DONE:
                    case OPERATION_RENAME_DONE:
                        doActionFileOperation(mgr, fileOperationType, operationParams, needCallback);
                        break;
                }
            }
        });
        
    }
    
    private void doTransFileOperation(final int fileOperationType, Bundle operationParams, final boolean needCallback) {
        String account = mMiDriveApi.getAccountName();
        try {
            switch (fileOperationType) {
                // Single download with ITransDef.NET_TYPE_WIFI and PRIORITY_IMMEDIATELY; the task
                // id from the returned Uri goes into the reply.
                case OPERATION_ADD_DIRECT_DOWNLOAD_TASK_DONE:{
                    String local = operationParams.getString(FILE_OPERATION_ARG_1);
                    String filePath = operationParams.getString(FILE_OPERATION_ARG_2);
                    operationParams.clear();
                    Uri uri = mTransportHelper.transport(account,
                            filePath,
                            local, false , 
                            ITransDef.NET_TYPE_WIFI, ITransDef.PRIORITY_IMMEDIATELY, null);
                    // parseId reads the last path segment of the Uri as the id, and an id of -1
                    // marks failure.
                    int taskId = (int) ContentUris.parseId(uri);
                    operationParams.putBoolean(EXTRA_OPERATION_SUCCESS, taskId != -1);
                    operationParams.putInt(EXTRA_CALL_BACK_TASK_ID, taskId);
                    break;
                }   
                case OPERATION_ADD_DOWNLOAD_TASK_DONE:{
                    String downloadParentPath = operationParams.getString(FILE_OPERATION_ARG_1);
                    String[] downloadFilePaths = operationParams.getStringArray(FILE_OPERATION_ARG_2);
                    operationParams.clear();
                    // Each file goes into downloadParentPath under its remote name; a name already
                    // used on local storage gets a numbered suffix.
                    for (String filePath : downloadFilePaths) {
                        String local = new File(downloadParentPath, PathUtil.parseName(filePath)).getPath();
                        String finalPath = local;
                        int newFolderAutoIncrNum = 1;
                        // Start of the file name within local. A dot at or before this point
                        // belongs to the directory part or starts a hidden name.
                        int nameStart = local.lastIndexOf(File.separator) + 1;
                        // Each pass rebuilds from the original local path with the next number: a
                        // taken a.txt tries a(1).txt, then a(2).txt. For a folder, index stays 0,
                        // so the number goes at the end, as in photos(1).
                        while(new File(finalPath).exists()){
                            int index = 0;
                            // The provider is asked on every pass whether the remote entry is a
                            // file, so a folder never gets an extension split.
                            if(isFile(mContext, filePath)){
                                // A dot before the name or at its start gives no extension.
                                index = local.lastIndexOf(".");
                            }
                            if(index <= nameStart || index >= local.length() - 1){
                                finalPath = local + "("+newFolderAutoIncrNum+")";
                            } else {
                                finalPath = local.substring(0, index) + "("+newFolderAutoIncrNum+")" + local.substring(index);
                            }
                            newFolderAutoIncrNum++;
                        }                       
                        Uri uri = mTransportHelper.transport(account,
                                filePath,
                                finalPath, false , 
                                -1, -1, null);
                        // A null Uri counts as failure instead of being parsed.
                        long taskId = uri == null ? -1 : ContentUris.parseId(uri);
                        boolean result = taskId != -1;
                        // Success is never reset to false, so one queued task among many makes the
                        // whole batch report success.
                        if(result) operationParams.putBoolean(EXTRA_OPERATION_SUCCESS, result);
                    }
                    break;
                }
                case OPERATION_ADD_UPLOAD_TASK_DONE:{
                    String uploadParentPath = operationParams.getString(FILE_OPERATION_ARG_1);
                    String[] uploadFilePaths = operationParams.getStringArray(FILE_OPERATION_ARG_2);
                    operationParams.clear();
                    for (String filePath : uploadFilePaths) {
                        String uploadPath = new File(uploadParentPath, PathUtil.parseName(filePath)).getPath();
                        // Unlike downloads, the clash check for uploads runs against the provider
                        // through getValidPath.
                        String finalPath = getValidPath(mContext, uploadPath);
                        Uri resultUri = mTransportHelper.transport(account,
                                filePath,
                                finalPath, true , 
                                -1, -1, null);
                        // Upload success is just a non-null Uri; no task id is stored.
                        boolean uploaded = resultUri != null;
                        if(uploaded) operationParams.putBoolean(EXTRA_OPERATION_SUCCESS, uploaded);
                    }
                    break;
                }                   
            }
            // Transfers pass a null Result, so success comes only from EXTRA_OPERATION_SUCCESS in
            // the Bundle.
            handleFileOperationCallback(fileOperationType, operationParams, null, needCallback);
        } catch (Exception e) {
            Log.e(LOG_TAG, "do trans file operation failed, the file operation type is "
                    + fileOperationType, e);
            // After an exception the Bundle may be cleared or partly filled. Success already
            // recorded for earlier files in the batch is still reported.
            handleFileOperationCallback(fileOperationType, operationParams, null, needCallback);
        }
        
    }
    
    /**
     * Decides success and sends the reply. Without a Bundle the result starts as false; with one
     * it starts from EXTRA_OPERATION_SUCCESS. A non-null Result overrides both: success means its
     * error is null.
     */
    private void handleFileOperationCallback(final int fileOperation, final Bundle extra,
            Result operationResult,
            final boolean needCallback) {
       
        boolean success = false;
        if(extra == null){
            // Always false, as the two constants differ.
            success = OPERATION_FAILED == OPERATION_SUCCESS;
        } else {
            success = extra.getBoolean(EXTRA_OPERATION_SUCCESS);
        }
        
        if (operationResult != null) {            
            success = operationResult.getError() == null;
            switch (fileOperation) {
                case OPERATION_COPY_DONE:
                case OPERATION_CREATE_NEW_FOLDER_DONE:
                case OPERATION_DELETE_DONE:
                case OPERATION_MOVE_DONE:
                case OPERATION_RENAME_DONE:
                    if (!success) {
                        Throwable e = operationResult.getError();
                        Log.e(LOG_TAG, "operation done error", e);
                        // Only a MiException carries an error code and retry time; other errors
                        // reach the handler with just the failure flag.
                        if(e instanceof MiException){
                            // Guard for a null Bundle; every caller here that passes a Result also
                            // passes a Bundle.
                            if(extra != null){
                                int errorCode = ((MiException) e).getErrorCode();
                                long retryTime = ((MiException) e).getRetryTime();
                                extra.putInt(EXTRA_ERROR_CODE, errorCode);
                                extra.putLong(EXTRA_RETRY_TIME, retryTime);
                            }
                        }
                    }
                    break;
            }
        }
        // With needCallback false the work still happens, but nothing is sent.
        if (needCallback) {
            sendCallBackMessage(fileOperation, success, extra);
        }
    }
    
    /**
     * The Message is queued to the Handler and delivered on its thread, with what set to the
     * operation type. The extra Bundle may be null.
     */
    private void sendCallBackMessage(final int messageWhat, final boolean fileOperationSuccess, Bundle extra) {
        if (mCallbackHandler != null) {
            Message msg = mCallbackHandler.obtainMessage(messageWhat);
            msg.arg1 = fileOperationSuccess ? OPERATION_SUCCESS : OPERATION_FAILED;
            msg.setData(extra);
            msg.sendToTarget();
        }
    }
    
    /**
     * Returns filePath unchanged when the provider has no entry for it; otherwise it returns the
     * first free name, with (n) before the extension, as an absolute path. A dot at index 0 or at
     * the end gives no extension split, so .profile becomes .profile(1). Each try costs one
     * provider query.
     */
    public static String getValidPath(Context c, String filePath){
        String finalPath = filePath;
        File file = new File(filePath);
        String name = file.getName();
        String parentPath = file.getParent();
        int newFolderAutoIncrNum = 1;
        // The index comes from the original name, so each try adds a single number to the base
        // instead of stacking suffixes such as a(1)(2).
        int index = name.lastIndexOf(".");
        while(isFileExist(c, finalPath)) {
            String finalName;
            if(index <= 0 || index >= name.length() - 1){
                finalName = name + "(" + newFolderAutoIncrNum + ")";
            } else {
                finalName = name.substring(0, index) 
                        + "(" + newFolderAutoIncrNum + ")" + name.substring(index);
            }
            
            finalPath = new File(parentPath, finalName).getAbsolutePath();      
            newFolderAutoIncrNum++;
        }
        return finalPath;
    }
    
    /**
     * True only when the provider query returns at least one row. A null cursor or any exception
     * gives false, so a failed query lets callers treat the path as free.
     */
    public static boolean isFileExist(Context c, String filePath){
        Cursor cursor = null;
        try{
            Uri uri = FileReq.generateAllUri(filePath, 0, 0, FileReq.FileType.ALL, -1, null, FileReq.ActionRule.NOT_DO, false, false);
            cursor = c.getContentResolver().query(uri, null, null, null, null);
            if( cursor == null ){
            	return false;
            } else if(cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "isFileExist error", e);
        } finally {
            // The cursor is closed on every path, including the early returns.
            if(cursor != null) cursor.close();
        }
        return false;
    }
    
    /**
     * True only when the first matching row's type column equals IFileDef.TYPE_FILE; folders,
     * missing paths and errors give false.
     */
    public static boolean isFile(Context c, String filePath){
        Cursor cursor = null;
        try{
            Uri uri = FileReq.generateAllUri(filePath, 0, 0, FileReq.FileType.ALL, -1, null, FileReq.ActionRule.NOT_DO, false, false);
            cursor = c.getContentResolver().query(uri, null, null, null, null);
            if( cursor != null && cursor.getCount() > 0){
               cursor.moveToFirst();
               return new MiFile(cursor).getInt("type") == IFileDef.TYPE_FILE;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "isFile error", e);
        } finally {
            if(cursor != null) cursor.close();
        }
        return false;
    }
    
}
