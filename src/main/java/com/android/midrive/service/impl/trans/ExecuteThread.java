/*
 * Transfers one prepared file item, uploading or downloading depending on isUpload, and records
 * the outcome on its TransItem. A download first looks for a local copy already indexed for the
 * same remote path and SHA-1 and copies it; otherwise it fetches into a hidden temp file beside
 * the target and moves that file into place. TransportListener writes progress and speed into the
 * item during the transfer, using one SpeedManager shared by every instance. On success the item
 * is marked completed and a local index entry is added. Then an upload refreshes the remote parent
 * folder, while a download of a media file triggers a media scan.
 */
package com.android.midrive.service.impl.trans;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.ConfigFactory;
import com.android.midrive.api.MiDriveApi;
import com.android.midrive.api.MiException;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.impl.LocalIndexService;
import com.android.midrive.service.impl.TransportService;
import com.android.midrive.util.Encode;
import com.android.midrive.util.FileUtils;
import com.android.midrive.util.NetworkHelper;
import com.android.midrive.util.PathUtil;
import com.android.midrive.util.SpeedManager;
import com.android.midrive.util.SpeedMonitor;
import com.xiaomi.opensdk.file.model.MiCloudFileListener;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

public class ExecuteThread extends AbsThread {

    private static final String LOG_TAG = "ExecuteThread";
    private static final String THREAD_NAME = "TransExecuteThread - #";
    /**
     * Shared by all instances and incremented only by the queue constructor, so only queue-driven
     * threads get a numbered name.
     */
    private static int sCount = 0;
    private LocalIndexService mLocalService;
    private MiDriveApi mApi = null;
    private File mFile = null;
    /**
     * Static, so listeners on different threads look up their monitor by item id in the same
     * manager.
     */
    private static final SpeedManager mSpeeder = new SpeedManager(6);
    /**
     * Passed as the duration argument of getAverageSpeed when the speed column is refreshed.
     */
    private static final int SPEED_DUR = 5;
    /**
     * Entries are upper case because checkIsMediaFile upper-cases the extension before the lookup.
     */
    private static HashSet<String> sMediaExtensions = new HashSet<String>();
    /**
     * For a target named "clip.mkv" the temp file is ".clip.mkv.tmp" in the same folder, so the
     * final move stays inside one directory.
     */
    private static final String TMP_FILENAME_FORMAT = ".%s.tmp";

    static {
        sMediaExtensions.add("MP3");
        sMediaExtensions.add("M4A");
        sMediaExtensions.add("WAV");
        sMediaExtensions.add("AMR");
        sMediaExtensions.add("AWB");
        sMediaExtensions.add("WMA");
        sMediaExtensions.add("OGG");
        sMediaExtensions.add("OGA");
        sMediaExtensions.add("AAC");
        sMediaExtensions.add("MKA");
        sMediaExtensions.add("MID");
        sMediaExtensions.add("MIDI");
        sMediaExtensions.add("XMF");
        sMediaExtensions.add("RTTTL");
        sMediaExtensions.add("SMF");
        sMediaExtensions.add("IMY");
        sMediaExtensions.add("RTX");
        sMediaExtensions.add("OTA");
        sMediaExtensions.add("MPEG");
        sMediaExtensions.add("MP4");
        sMediaExtensions.add("M4V");
        sMediaExtensions.add("3GP");
        sMediaExtensions.add("3GPP");
        sMediaExtensions.add("3G2");
        sMediaExtensions.add("3GPP2");
        sMediaExtensions.add("MKV");
        sMediaExtensions.add("WEBM");
        sMediaExtensions.add("TS");
        sMediaExtensions.add("WMV");
        sMediaExtensions.add("ASF");
        sMediaExtensions.add("JPG");
        sMediaExtensions.add("JPEG");
        sMediaExtensions.add("GIF");
        sMediaExtensions.add("PNG");
        sMediaExtensions.add("BMP");
        sMediaExtensions.add("WBMP");
        sMediaExtensions.add("M3U");
        sMediaExtensions.add("PLS");
        sMediaExtensions.add("WPL");
    }

    /**
     * The single-item constructor keeps the default thread name and leaves sCount unchanged.
     */
    public ExecuteThread(MiDriveService service, TransItem item) {
        super(service, item);
        mLocalService = service.getSubService("local_file");
    }

    public ExecuteThread(MiDriveService service, TransportQueue queue) {
        super(service, queue);
        setName(THREAD_NAME + sCount ++);
        mLocalService = service.getSubService("local_file");
    }

    @Override
    protected final int getInitState() {
        return STATE_RUNNING;
    }

    @Override
    protected void onProcess() throws Exception {
        if (isUpload) {
            upload();
        } else {
            download();
        }
    }

    @Override
    protected void onSuccess() {
        mItem.setInt("state", STATE_COMPLETED);
        mItem.setLong("finish_time", System.currentTimeMillis());
        commitChange();
        addLocalNode();
        if (isUpload) {
            // On upload, mTo is the remote path, and the refresh targets its parent folder.
            requestRefresh(mAccount, mTo.intern());
        } else if (!TextUtils.isEmpty(mTo) && checkIsMediaFile(mTo)) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            String uriString = ("file://" + mTo).intern();
            intent.setData(Uri.parse(uriString));
            if (mService != null) {
                mService.getApplicationContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Takes the text after the last dot, with no check for a path separator.
     * "/sdcard/a.b/song.Mp3" gives "MP3" (true), and "/sdcard/x.dir/file" gives "DIR/FILE"
     * (false). No dot, or a trailing dot, gives false.
     */
    public boolean checkIsMediaFile(final String str) {
        boolean isMedia = false;
        if (!TextUtils.isEmpty(str)) {
            int dot = str.lastIndexOf(".");
            if (dot >= 0) {
                String extension = str.substring(dot + 1).toUpperCase(Locale.ENGLISH);
                isMedia = sMediaExtensions.contains(extension);
            }
        }
        return isMedia;
    }

    @Override
    protected void onError(Throwable t, TransportService.Wait wait) {
        // Uses the overridable getError below, which can turn a not-found code into the no-space
        // code.
        int error = getError(t);
        mItem.setInt("state", STATE_FAILED);
        mItem.setInt("error", error);
        commitChange();
    }

    @Override
    protected void onReset() {
        synchronized (this) {
            if (mItem != null) {
                try {
                    // Only a net_type of 0 (any network) may use mobile data. If the allowed
                    // network is gone, the thread is interrupted and the item goes back to state 0.
                    boolean mobileAllowed = mItem.getInt("net_type") == NET_TYPE_ALL;
                    boolean isNetworkAvailable = NetworkHelper.isNetworkAvailable(
                            mService, mobileAllowed, true);
                    if (!isNetworkAvailable) {
                        interrupt();
                        mItem.setInt("state", STATE_WAITING);
                        commitChange();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "onReset", e);
                }
            }
        }
    }

    @Override
    public void recycleAll() {
        mApi = null;
        mFile = null;
        System.gc();
    }

    /**
     * A directory path is neither transferred nor rejected here; only a path that does not exist
     * throws.
     */
    private void upload() throws Exception {
        if (mApi == null) {
            mApi = getApi();
        }
        mFile = new File(mFrom.intern());
        if (mFile.isFile()) {
            upload(mApi, mFile, this.mTo.intern(),
                    new TransportListener(mItem));
        } else if (!mFile.exists()) {
            // Cleared before throwing so a failed upload leaves no stale file reference.
            mFile = null;
            throw new MiException(403002,
                    "target is not a file or a folder!");
        }
        mFile = null;
    }

    private void download() throws Exception {
        // Folders are expected to be expanded into child items before they reach this thread.
        if (!mItem.isFile()) {
            throw new IllegalArgumentException("target is not a file!");
        }
        if (mApi == null) {
            mApi = getApi();
        }
        mFile = new File(mTo.intern());
        String sha1 = mItem.getString("sha1");
        // Returns a file only when the local index knows one and its SHA-1 matches the item's, so
        // an edited copy is never reused.
        File local = getLocal(mAccount, mFrom.intern(), sha1);
        // If the verified copy already is the target file, the transfer is skipped and the item
        // still succeeds.
        if (!mFile.equals(local)) {
            try {
                boolean isSuccess = true;
                // The storage checks run before any deletion, so a failing check leaves an
                // existing target untouched.
                if (isSDCardInvalid()) {
                    throw new MiException(403303, "SDCard invalid");
                }
                if (isNoSpace()) {
                    throw new MiException(403028,
                            "No space left on device");
                }
                // Reuses the verified local copy. The old target is removed first, and the copy
                // runs only if the removal reports success.
                if (local != null) {
                    isSuccess = FileUtils.deletes(mFile)
                            && FileUtils.copyFiles(local, mFile);
                } else {
                    File tmp = new File(mFile.getParent(), String.format(TMP_FILENAME_FORMAT,
                            mFile.getName()));
                    download(mApi, mFrom.intern(), tmp, new TransportListener(mItem));
                    // The temp file replaces the target only after FileUtils.deletes reports
                    // success for the old target; otherwise the step counts as a failure.
                    if (FileUtils.deletes(mFile)) {
                        isSuccess = FileUtils.move(tmp, mFile);
                    } else {
                        isSuccess = false;
                    }
                }
                if (!isSuccess) {
                    throw new MiException(403000);
                }
            } catch (Exception e) {
                // Cleared on every failure path and then rethrown unchanged so onError sees the
                // original exception.
                mFile = null;
                throw e;
            }
        }
    }

    public class TransportListener implements MiCloudFileListener {
        private final TransItem mItem;
        private final boolean mIsUpload;
        private final SpeedMonitor mMonitor;
        /**
         * A value of -1 means no offset has been seen yet, so the first callback sets cur_size but
         * records no speed.
         */
        private long mLatest = -1;

        private TransportListener(TransItem item) {
            mItem = item;
            mIsUpload = item.isUpload();
            mMonitor = mSpeeder.getMonitor("Localhost:" + item.getId());
        }

        @Override
        public void onDataSended(long offset, long fileSize) {
            // Each listener is used for both directions, so callbacks for the other direction are
            // ignored.
            if (mIsUpload) {
                onTransData(offset, fileSize);
            }
        }

        @Override
        public void onDataReceived(long offset, long fileSize) {
            if (!mIsUpload) {
                onTransData(offset, fileSize);
            }
        }

        private void onTransData(long offset, long fileSize) {
            // With offsets 0, 4096 and 10000, the first call only stores 0. The next calls record
            // 4096 and then 5904 bytes. A repeated or smaller offset records nothing but still
            // resets mLatest.
            if (offset > mLatest && mLatest >= 0) {
                mMonitor.record(offset - mLatest);
                mItem.setLong("speed", mSpeeder.getAverageSpeed(mMonitor.getHost(), SPEED_DUR));
            }
            mItem.setLong("cur_size", offset);
            mLatest = offset;
            // Commits on every callback, so the item's row follows the transfer's progress.
            commitChange();
        }
    }

    private File getLocal(String account, String remote, String sha1) {
        File file = null;
        String value = mLocalService.find(account, sha1, remote);
        if (!TextUtils.isEmpty(value) && verifySha1(value, sha1)) {
            file = new File(value);
        }
        return file;
    }

    private void addLocalNode() {
        // The local path is always passed first and the remote path second, whichever way the
        // transfer ran.
        mLocalService.addLocalIndex((isUpload) ? mFrom : mTo, (isUpload) ? mTo : mFrom);
    }

    private void requestRefresh(String account, String request) {
        // Builds a forced refresh request for the parent folder of the uploaded remote path.
        Uri uri = FileReq.generateUri(PathUtil.parseParent(request),
                0, 0, FileReq.FileType.ALL, -1, null, FileReq.ActionRule.FORCE, true, false);
        Intent intent = new Intent("IFileInfoService.REFRESH", uri);
        intent.putExtra("account", account);
        mService.sendEvent(mTransportService, intent);
    }

    /**
     * A MiException keeps its own code, another checked exception is wrapped to obtain one, and a
     * RuntimeException stays -1.
     */
    protected int getError(Throwable t) {
        int error = -1;
        if (t instanceof MiException) {
            error = ((MiException) t).getErrorCode();
        } else if (!(t instanceof RuntimeException)) {
            error = new MiException(t).getErrorCode();
        }
        // isNoSpace is always false for uploads, so this remap only affects downloads whose free
        // space is short.
        if (error == 403002 && isNoSpace()) {
            error = 403028;
        }
        return error;
    }

    /**
     * Checks the folder that contains the local root. For a root of "/sdcard/files", it checks
     * whether "/sdcard/" is writable.
     */
    private boolean isSDCardInvalid() {
        boolean isInvalid = false;
        File rootFile = new File(ConfigFactory.getConfig(mService).getLocalFileRoot());
        String rootPath = rootFile.getParent() + File.separator;
        File sdFile = new File(rootPath);
        isInvalid = !sdFile.canWrite();
        return isInvalid;
    }

    /**
     * Compares free bytes under the local root with the item's total_size. For example, 100 MB
     * free against 150 MB total reports no space.
     */
    private boolean isNoSpace() {
        boolean isNoSpace = false;
        if (!isUpload) {
            File rootFile = new File(ConfigFactory.getConfig(mService).getLocalFileRoot());
            String rootPath = rootFile.getPath() + File.separator;
            long canUseSize = FileUtils.getFreeSize(rootPath);
            long total = mItem.getLong("total_size");
            if (canUseSize < total) {
                isNoSpace = true;
            }
        }
        return isNoSpace;
    }

    /**
     * The hash comparison ignores case, and an empty computed hash never matches.
     */
    private static boolean verifySha1(String filePath, String sha1) {
        boolean isTrue = false;
        File file = new File(filePath);
        String targetSha1 = Encode.SHA1Encode(file);
        if (!TextUtils.isEmpty(targetSha1) && targetSha1.equalsIgnoreCase(sha1)) {
            isTrue = true;
        }
        return isTrue;
    }

}
