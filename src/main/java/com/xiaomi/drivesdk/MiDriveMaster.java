package com.xiaomi.drivesdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.commonsdk.CommonSdk;
import com.xiaomi.drivesdk.controller.CheckResult;
import com.xiaomi.drivesdk.controller.DeleteHandler;
import com.xiaomi.drivesdk.controller.FileHandler;
import com.xiaomi.drivesdk.controller.FolderHandler;
import com.xiaomi.drivesdk.controller.OtherHandler;
import com.xiaomi.drivesdk.data.MetaData;
import com.xiaomi.drivesdk.data.SyncResult;
import com.xiaomi.drivesdk.data.ThumbnailData;
import com.xiaomi.drivesdk.result.ResultWithCursor;
import com.xiaomi.micloudsdk.request.Request;
import com.xiaomi.micloudsdk.utils.CloudUtils;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;
import com.xiaomi.opensdk.file.model.CommitParameter;
import com.xiaomi.opensdk.file.model.DownloadParameter;
import com.xiaomi.opensdk.file.model.MiCloudFileClient;
import com.xiaomi.opensdk.file.model.MiCloudFileListener;
import com.xiaomi.opensdk.file.model.RequestUploadParameter;
import com.xiaomi.opensdk.file.model.UploadContext;
import com.xiaomi.opensdk.file.model.UploadParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import miui.cloud.sync.MiCloudStatusInfo;
import miui.cloud.sync.VipInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single entry point for drive operations. Each call sends one or more requests through a handler,
 * and CheckResult turns each response into a value or one of the three exceptions.
 */
public class MiDriveMaster {
    private static final String TAG = "MiDriveMaster";

    private Context mContext;

    /**
     * Must stay volatile for the double-checked locking in getInstance, so that other threads
     * never see a partly built instance.
     */
    private static volatile MiDriveMaster sInstance = null;

    private MiDriveMaster(Context context) {
        // The application context is kept so the singleton does not hold an Activity alive.
        mContext = context.getApplicationContext();
        // Runs once per process, together with building the singleton.
        Request.init(mContext);
    }

    /**
     * Only the context from the first call is used; contexts passed on later calls are ignored.
     */
    public static MiDriveMaster getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MiDriveMaster.class) {
                if (sInstance == null) {
                    sInstance = new MiDriveMaster(context);
                }
            }
        }
        return sInstance;
    }


    /**
     * @return folder id, if create fails it will throw one of the following
     * exceptions.
     * @params userId: user's user id
     * parentFSId: the parent folder's id
     * folderName: the new folder's name
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     * or not.
     */
    public String createFolder(long userId, String parentFSId, String folderName)
            throws UnretriableException, RetriableException, AuthenticationException {
        JSONObject jsonObject = FolderHandler.processCreateFolder(userId, parentFSId, folderName);
        return CheckResult.getFolderId(jsonObject);
    }

    /**
     * @return folder meta data, if query fails it will throw one of the following
     * exceptions.
     * @params userId: user's user id
     * fsId: the folder's id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     * or not.
     */

    public MetaData getFolderMetaData(long userId, String fsId)
            throws UnretriableException, RetriableException, AuthenticationException {
        JSONObject jsonObject = FolderHandler.processGetFolderMetaData(userId, fsId);
        return CheckResult.getFolderMetaData(jsonObject, fsId);
    }

    /**
     * @params userId: user's user id
     * fsId: the folder's id
     * newFolderName: the new folder's name
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     * or not.
     */
    public void renameFolder(long userId, String fsId, String newFolderName)
            throws UnretriableException, RetriableException, AuthenticationException {
        JSONObject jsonObject = FolderHandler.processRenameFolder(userId, fsId, newFolderName);
        CheckResult.checkError(jsonObject);
    }

    /**
     * @return true-delete success, false-delete fail
     * @params userId: user's user id
     * fsId: the folder's id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     * or not.
     */
    public boolean deleteFolder(long userId, String fsId)
            throws UnretriableException, RetriableException, AuthenticationException {
        JSONObject jsonObject = FolderHandler.processDeleteFolder(userId, fsId);
        return CheckResult.getDeleteResult(jsonObject);
    }

    /**
     * users needn't use cursor from json response because it is handled here:
     * pages are requested until the server reports no more children.
     *
     * @return meta data of all children of the folder
     * @params userId: user's user id
     * fsId: the folder's id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     * or not.
     */
    public List<MetaData> getChildren(long userId, String fsId)
            throws UnretriableException, RetriableException, AuthenticationException {
        List<MetaData> childrenMetaDatas = new ArrayList<>();
        boolean hasMore;
        // An empty cursor asks for the first page. Each later request reuses the cursor from the
        // previous response.
        String cursor = "";
        do {
            // If any page fails, the exception propagates and the pages already collected are
            // discarded.
            JSONObject jsonObject = FolderHandler.processGetChildren(userId, fsId, cursor);
            ResultWithCursor<MetaData> resultWithCursor = CheckResult.getChildrenResult(jsonObject, fsId);
            // The result keeps page order: the first page's children come first.
            childrenMetaDatas.addAll(resultWithCursor.data);
            hasMore = resultWithCursor.hasMore;
            cursor = resultWithCursor.cursor;
        } while (hasMore);
        return childrenMetaDatas;
    }

    /**
     * create file is 3 steps:
     * step1: upload file blocks.
     * step2: request upload from servers, repeated while it is still needed (at most 5 times).
     * step3: commit your file into the parent folder.
     *
     * @return file id, if create fails it will throw one of the following
     * exceptions.
     * @params userId: user's user id
     * File file:file which you want to upload
     * parentFsId: the parent folder's id
     * fileName: the new file's name
     * MiCloudFileListener listener: miCloud listener
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid or not.
     * InterruptedException-this means method is interrupted, operator decides stop or try.
     */
    public String createFile(long userId,
                             File file,
                             String parentFsId,
                             String fileName,
                             MiCloudFileListener listener)
            throws InterruptedException, RetriableException, AuthenticationException, UnretriableException {
        UploadContext uploadContext = new UploadContext(file, listener);
        // Blocks must be uploaded and the upload request settled before the commit. The commit
        // parameter is read from the same uploadContext those steps filled in.
        requestUpload(uploadContext, userId, file);
        //commit file
        CommitParameter commitParameter = MiCloudFileClient.getInstance(mContext).getCommitParameter(uploadContext);
        // A failed commit leaves the uploaded blocks uncommitted; retrying the whole method
        // uploads them again.
        JSONObject jsonObject = FileHandler.processCommitFile(userId, parentFsId, fileName, commitParameter);
        return CheckResult.getFileId(jsonObject);
    }

    /**
     * update file content is 3 steps:
     * step1: upload file blocks.
     * step2: request upload from servers, repeated while it is still needed (at most 5 times).
     * step3: commit the uploaded content to the existing file.
     *
     * @params userId: user's user id
     * fileId:file id which your want to update.
     * File file:file which you want to upload
     * MiCloudFileListener listener: miCloud listener
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid or not.
     * InterruptedException-this means method is interrupted, operator decides stop or try.
     */
    public void updateFileContent(long userId,
                                  String fileId,
                                  File file,
                                  MiCloudFileListener listener)
            throws InterruptedException, RetriableException, AuthenticationException, UnretriableException {
        UploadContext uploadContext = new UploadContext(file, listener);
        // Same upload sequence as createFile, but the result is committed onto an existing file id
        // instead of creating a new one.
        requestUpload(uploadContext, userId, file);
        //update file
        CommitParameter commitParameter = MiCloudFileClient.getInstance(mContext).getCommitParameter(uploadContext);
        JSONObject jsonObject = FileHandler.processUpdateFileContent(userId, fileId, commitParameter);
        CheckResult.checkError(jsonObject);
    }


    /**
     * Shared by createFile and updateFileContent. On return, uploadContext holds either an
     * uploadId or the state of the last upload round.
     */
    private void requestUpload(UploadContext uploadContext, long userId, File file)
            throws UnretriableException, RetriableException, AuthenticationException, InterruptedException {
        // Uploads once before the server has been asked anything, so the first check of
        // isNeedRequestUpload sees the state after that upload.
        MiCloudFileClient.getInstance(mContext).upload(uploadContext);
        JSONObject jsonObject;
        // upload by steps until it completed and firstly upload file blocks.
        int uploadRounds = 0;
        try {
            // No more than 5 request-and-upload rounds. If an upload is still needed after the
            // fifth, the loop exits without an error and the caller moves on to commit.
            while (uploadContext.isNeedRequestUpload() && uploadRounds < 5) {
                //request upload file from FS
                RequestUploadParameter requestUploadParam = MiCloudFileClient.getInstance(mContext).getRequestUploadParameter(uploadContext);
                // The MIME type is taken from the local file path, not from the name the file gets
                // in the cloud.
                requestUploadParam.setFileMimeType(CloudUtils.getMimeType(file.getAbsolutePath()));
                jsonObject = FileHandler.processRequestUploadFile(userId, requestUploadParam);
                JSONObject storageJson = CheckResult.getStorageJSON(jsonObject);
                // The server already has this content. Its uploadId is recorded and the break
                // skips both the upload and the round counter.
                if (storageJson.has("exists") && storageJson.getBoolean("exists")) {
                    Log.d(TAG, "updateFileContent():exist");
                    uploadContext.setUploadId(storageJson.getString("uploadId"));
                    break;
                } else {
                    // Upload parameters come from the "data" object of the full response, not from
                    // the storage object. They must be set before the upload below.
                    JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                    UploadParameter uploadParam = MiCloudFileClient.getInstance(mContext).getUploadParameter(dataJsonObject);
                    uploadContext.setUploadParam(uploadParam);
                }
                MiCloudFileClient.getInstance(mContext).upload(uploadContext);
                uploadRounds++;
            }
        } catch (JSONException e) {
            // malformed server response
            throw new UnretriableException(e);
        }
    }

    /**
     * @params userId: user's user id
     * String fsId: the file's id
     * File targetFile: target file which you want to save in your device
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid or not.
     * InterruptedException-this means method is interrupted, operator decides stop or try.
     */
    public void downloadFile(long userId, String fsId, File targetFile, MiCloudFileListener listener)
            throws InterruptedException, RetriableException, AuthenticationException, UnretriableException {
        JSONObject jsonObject = FileHandler.processDownloadFile(userId, fsId);
        // Errors are checked before the data object is parsed, so an error response is reported as
        // such rather than as a JSON failure.
        CheckResult.checkError(jsonObject);
        try {
            DownloadParameter downloadParameter = MiCloudFileClient.getInstance(mContext).getDownloadParameter(CheckResult.getDataJSON(jsonObject));
            // Content is written to targetFile using the download parameters from this response;
            // progress goes to listener.
            MiCloudFileClient.getInstance(mContext).download(targetFile, downloadParameter, listener);
        } catch (JSONException e) {
            // malformed server response
            throw new UnretriableException(e);
        }
    }

    /**
     * @return file meta data, if query fails it will throw one of the following
     * exceptions.
     * @params userId: user's user id
     * fsId: the file's id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid or not.
     * InterruptedException-this means method is interrupted, operator decides stop or try.
     */
    public MetaData getFileMetaData(long userId, String fsId)
            throws InterruptedException, RetriableException, AuthenticationException, UnretriableException {
        // Sends the same request as downloadFile and reads the meta data from its response. No
        // file content is transferred here.
        JSONObject jsonObject = FileHandler.processDownloadFile(userId, fsId);
        CheckResult.checkError(jsonObject);
        return CheckResult.getFileMetaData(jsonObject, fsId);
    }

    /**
     * @params userId: user's user id
     * fsId: the file's id
     * newMetaData: the new meta data of the file
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid or not.
     * InterruptedException-this means method is interrupted, operator decides stop or try.
     */
    public void setFileMetaData(long userId, String fsId, MetaData newMetaData)
            throws InterruptedException, RetriableException, AuthenticationException, UnretriableException {
        JSONObject jsonObject = FileHandler.processUpdateMetaData(userId, fsId, newMetaData);
        CheckResult.checkError(jsonObject);
    }

    /**
     * @return delete result, if delete fails it will throw one of the following
     * exceptions.
     * @params userId: user's user id
     * fsId: the file's id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public boolean deleteFile(long userId, String fsId, boolean isPermanent)
            throws RetriableException, AuthenticationException, UnretriableException {
        JSONObject jsonObject = FileHandler.processDeleteFile(userId, fsId, isPermanent);
        // Errors are checked first, so the boolean only reflects a response that carried no error.
        CheckResult.checkError(jsonObject);
        return CheckResult.getDeleteResult(jsonObject);
    }

    /**
     * @return trash file list, if query fails it will throw one of the following
     * exceptions.
     * @params userId: user's user id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public List<MetaData> getTrashFileList(long userId)
            throws RetriableException, AuthenticationException, UnretriableException {
        List<MetaData> allTrashFileResult = new ArrayList<>();
        boolean hasMore;
        // Same paging contract as getChildren: an empty cursor gets the first page, and looping
        // stops when hasMore is false.
        String cursor = "";
        do {
            JSONObject jsonObject = DeleteHandler.processListTrashFiles(userId, cursor);
            ResultWithCursor<MetaData> resultWithCursor = CheckResult.getTrashFileResult(jsonObject);
            hasMore = resultWithCursor.hasMore;
            cursor = resultWithCursor.cursor;
            allTrashFileResult.addAll(resultWithCursor.data);
        } while (hasMore);
        return allTrashFileResult;
    }

    /**
     * @return true-delete success, false-delete fail
     * @params userId: user's user id
     * fsId: the trashed file's id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public boolean deleteTrashFile(long userId, String fsId)
            throws RetriableException, AuthenticationException, UnretriableException {
        JSONObject jsonObject = DeleteHandler.processPurgeTrashFile(userId, fsId);
        return CheckResult.getDeleteResult(jsonObject);
    }

    /**
     * @params userId: user's user id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public void purgeTrash(long userId)
            throws RetriableException, AuthenticationException, UnretriableException {
        JSONObject jsonObject = DeleteHandler.processPurgeTrash(userId);
        CheckResult.checkError(jsonObject);
    }

    /**
     * @params userId: user's user id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public void untrashFile(long userId, String fsId)
            throws RetriableException, AuthenticationException, UnretriableException {
        JSONObject jsonObject = DeleteHandler.processRestoreTrashFile(userId, fsId);
        CheckResult.checkError(jsonObject);
    }

    /**
     * @params userId: user's user id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public String copyFile(long userId, String sourceFsId, String destFsId, String newFileName)
            throws UnretriableException, RetriableException, AuthenticationException {
        JSONObject jsonObject = FileHandler.processCopyFile(userId, sourceFsId, destFsId, newFileName);
        return CheckResult.getFileId(jsonObject);
    }

    /**
     * @params userId: user's user id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public ThumbnailData getThumbnails(long userId, List<String> fsIdList, boolean isLargeSize)
            throws UnretriableException, RetriableException, AuthenticationException {

        // fsIdList.size() is read on every pass, so the list must not change size while this runs.
        int start = 0;
        ThumbnailData thumbnailData = new ThumbnailData();
        do {
            // Batches of 100. For example, 250 ids give the ranges [0,100), [100,200) and
            // [200,250): three requests.
            int end = Math.min(fsIdList.size(), start + 100);
            // subList is a view of the caller's list, not a copy.
            List<String> idList = fsIdList.subList(start, end);

            // thumbnails are requested in batches of at most 100 files.
            JSONObject jsonObject = FileHandler.processGetFileThumbnails(userId, idList, isLargeSize);
            // Every batch adds to the same ThumbnailData, so the result covers all batches in
            // request order.
            CheckResult.appendThumbnailResult(jsonObject, thumbnailData);
            start = end;
        } while (start != fsIdList.size());

        return thumbnailData;
    }

    /**
     * @params userId: user's user id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public void restoreRevision(long userId, String fsId, String revision)
            throws UnretriableException, RetriableException, AuthenticationException {
        JSONObject jsonObject = FileHandler.processRestoreRevision(userId, fsId, revision);
        CheckResult.checkError(jsonObject);
    }

    /**
     * requests the file's revisions once and only checks the response for errors.
     *
     * @param uid
     * @param fsId
     * @throws UnretriableException
     * @throws RetriableException
     * @throws AuthenticationException
     */
    public void getRevisions(long uid, String fsId)
            throws UnretriableException, RetriableException, AuthenticationException {
        // The cursor stays empty, so only the first page is ever requested.
        String cursor = "";
        boolean hasMore;
        do {
            JSONObject jsonObject = FileHandler.processGetRevisions(uid, fsId, cursor);
            CheckResult.checkError(jsonObject);
            hasMore = false;
        } while (hasMore);
    }

    /**
     * @params uid: user's user id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public MiCloudStatusInfo.QuotaInfo getQuotaInfo(long uid)
            throws UnretriableException, RetriableException, AuthenticationException {
        // The default locale in its toString form, for example "en_US", is sent along with the uid
        // as a decimal string.
        String locale = Locale.getDefault().toString();
        MiCloudStatusInfo cloudInfo = CommonSdk.getMiCloudStatusInfo(String.valueOf(uid), null, locale);
        return cloudInfo.getQuotaInfo();
    }

    /**
     * @params uid: user's user id
     * @throw UnretriableException-this means you should stop operating
     * RetriableException-this means you should retry some times after
     * Authentication-this means you should stop operating and check your token is valid
     */
    public VipInfo getVipInfo(long uid)
            throws UnretriableException, RetriableException, AuthenticationException {
        // Same locale and uid formatting as getQuotaInfo.
        String locale = Locale.getDefault().toString();
        return CommonSdk.getMiCloudMemberStatusInfo(String.valueOf(uid), locale);
    }

    public String getMigrateStatus(long userId)
            throws UnretriableException, RetriableException, AuthenticationException {
        JSONObject jsonObject = OtherHandler.processGetMigrateStatus(userId);
        return CheckResult.getMigrateStatus(jsonObject);
    }

    public String confirmMigrate(long userId)
            throws UnretriableException, RetriableException, AuthenticationException {
        JSONObject jsonObject = OtherHandler.processConfirmMigrate(userId);
        return CheckResult.getConfirmMigrateResult(jsonObject);
    }


    public void startBuyVipActivity(Activity activity) {
        OtherHandler.startMiCloudMemberActivity(activity, "drive");
    }

    public SyncResult getChanges(long userId, String syncToken, int limit)
            throws UnretriableException, RetriableException, AuthenticationException {
        // syncToken and limit are passed to the server unchanged; the token for the next call
        // comes from the returned SyncResult.
        JSONObject jsonObject = FolderHandler.processGetChanges(userId, syncToken, limit);
        return CheckResult.getChangesResult(jsonObject);
    }

}
