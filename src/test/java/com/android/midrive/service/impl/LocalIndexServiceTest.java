/*
 * Writes a file where the app's config saves downloads of /docs/report.txt and registers it with
 * addToIndex. It then checks that getSha1, find and fetchSha1 track the file's content. Each test
 * rewrites or deletes the file on disk and compares the service's answers with a SHA-1 the test
 * computes itself, so a stale hash shows up as a mismatch. getSha1() turns the callback-based call
 * into a blocking one by waiting until done() has stored the Result.
 */
package com.android.midrive.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.midrive.ConfigFactory;
import com.android.midrive.DriveTestCase;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.ILocalIndexService;
import com.android.midrive.service.aidl.Result;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The local index as a finished download feeds it (addToIndex with the saved file and its remote
 * path) and as the screens ask it (getSha1 with a callback, find by hash).
 */
public class LocalIndexServiceTest extends DriveTestCase {
    /**
     * Remote path used both to locate the save file and to ask the index about it.
     */
    private static final String REMOTE = "/docs/report.txt";

    private ILocalIndexService mIndex;
    private File mLocal;

    @Before
    public void setUp() throws Exception {
        signIn();
        mIndex = serviceManager().getService(ILocalIndexService.class);
        mLocal = ConfigFactory.getConfig(RuntimeEnvironment.getApplication())
                .getSaveFile(ACCOUNT_NAME, REMOTE);
        // The save directory may not exist yet; without it, the FileOutputStream in write would
        // fail.
        mLocal.getParentFile().mkdirs();
        write("downloaded content");
        mIndex.addToIndex(mLocal.getPath(), REMOTE);
    }

    @Test
    public void downloadedFileAnswersSha1AndFind() throws Exception {
        String sha1 = sha1("downloaded content");

        Result result = getSha1();
        assertEquals(sha1, result.getResult());
        // The Result's bundle also names the local path the hash was taken from.
        assertEquals(mLocal.getPath(), result.getBundle().getString("IFileInfoService.PATH"));
        assertEquals(mLocal.getPath(), mIndex.find(ACCOUNT_NAME, sha1));
    }

    @Test
    public void fileChangedOnDiskNoLongerAnswersOldHash() throws Exception {
        // Hashing once first puts the old content's hash in the index, so the test can check that
        // a later write makes it stale.
        String old = getSha1().getResult();
        // The new text is longer, so the file's size changes as well as its bytes.
        write("edited locally, longer than before");

        assertNull(mIndex.find(ACCOUNT_NAME, old));
        assertEquals(sha1("edited locally, longer than before"), getSha1().getResult());
    }

    @Test
    public void fetchSha1OfChangedCachedFileRehashesIt() throws Exception {
        getSha1();
        write("edited locally, longer than before");

        // fetchSha1 gives null for a file edited since its hash was taken, and the next getSha1
        // computes the new hash.
        assertNull(mIndex.fetchSha1(ACCOUNT_NAME, REMOTE));
        assertEquals(sha1("edited locally, longer than before"), getSha1().getResult());
    }

    @Test
    public void fileDownloadedAgainAfterFetchSha1FoundItGoneIsIndexed() throws Exception {
        getSha1();
        mLocal.delete();
        // After the file is deleted, fetchSha1 also gives null; the test then checks that the file
        // can be indexed again.
        assertNull(mIndex.fetchSha1(ACCOUNT_NAME, REMOTE));

        write("downloaded again");
        mIndex.addToIndex(mLocal.getPath(), REMOTE);
        assertEquals(sha1("downloaded again"), getSha1().getResult());
    }

    private Result getSha1() throws Exception {
        final AtomicReference<Result> answer = new AtomicReference<Result>();
        mIndex.getSha1(ACCOUNT_NAME, REMOTE, new ICallback.Stub() {
            @Override
            public void done(Result result) {
                answer.set(result);
            }
        });
        waitFor("getSha1 callback", () -> answer.get() != null);
        return answer.get();
    }

    private void write(String text) throws Exception {
        FileOutputStream out = new FileOutputStream(mLocal);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static String sha1(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lower-case hex with two digits per byte, so the 20-byte digest gives 40 characters, the
        // form compared with getSha1's result.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
