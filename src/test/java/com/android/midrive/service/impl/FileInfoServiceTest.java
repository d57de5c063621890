/*
 * Uploads a one-pixel PNG through the drive SDK and lets the image screen's query of the root's
 * photos pull it into the file database. It then asks IFileInfoService for the image's thumbnail.
 * The test passes only when the callback's map and the database's thumb_url column agree on one
 * URL and that URL serves the uploaded bytes. The photos, column and fetch helpers each read one
 * step of that path: the provider URI, one column of its first row, and the body behind a URL.
 */
package com.android.midrive.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import com.android.midrive.DriveTestCase;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.IFileInfoService;
import com.android.midrive.service.aidl.Result;
import com.xiaomi.drivesdk.MiDriveMaster;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thumbnails of an uploaded image, asked of IFileInfoService as the image screen does.
 */
public class FileInfoServiceTest extends DriveTestCase {
    /** A 1x1 PNG. */
    private static final byte[] PNG = {
        (byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 0x0d, 'I', 'H', 'D', 'R',
        0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0x1f, 0x15, (byte) 0xc4, (byte) 0x89, 0, 0, 0,
        0x0d, 'I', 'D', 'A', 'T', 0x78, (byte) 0x9c, 0x63, 0, 1, 0, 0, 5, 0, 1, 0x0d, 0x0a,
        0x2d, (byte) 0xb4, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 0x42, 0x60, (byte) 0x82
    };

    @Test
    public void thumbnailOfUploadedImageIsStoredAndServed() throws Exception {
        signIn();
        File png = mTemp.newFile("pic.png");
        FileOutputStream out = new FileOutputStream(png);
        out.write(PNG);
        out.close();
        // The returned id is what every later step matches, both in the database row and as the
        // key of the callback's map.
        String fileId = MiDriveMaster.getInstance(RuntimeEnvironment.getApplication())
                .createFile(USER_ID, png, "0", "pic.png", null);

        // The image screen's query of the root's photos asks the service to refresh the folder.
        column(photos(FileReq.ActionRule.AUTO), "file_id");
        // Polled with NOT_DO, unlike the AUTO query that started the refresh, so each poll only
        // reads the rows the refresh has written.
        final Uri uri = photos(FileReq.ActionRule.NOT_DO);
        waitFor("pic.png in the file db", () -> fileId.equals(column(uri, "file_id")));
        // The row has no thumbnail URL before getThumbnails runs, which is what makes the later
        // wait for a non-null value meaningful.
        assertNull(column(uri, "thumb_url"));

        final AtomicReference<Result> answer = new AtomicReference<Result>();
        serviceManager().getService(IFileInfoService.class).getThumbnails(new String[] {
            fileId
        }, true, new ICallback.Stub() {
            @Override
            public void done(Result result) {
                answer.set(result);
            }
        });
        // The wait holds until both the callback result and the database value are present, so
        // neither is assumed to arrive before the other.
        waitFor("callback and thumbnail url in the file db",
                () -> answer.get() != null && column(uri, "thumb_url") != null);

        String url = column(uri, "thumb_url");
        HashMap<String, String> map = answer.get().getResult();
        assertEquals(url, map.get(fileId));
        // Comparing the fetched body with PNG shows that the URL serves exactly the stored image
        // bytes for this 1x1 source.
        assertArrayEquals(PNG, fetch(url));
    }

    private static Uri photos(FileReq.ActionRule refresh) {
        return FileReq.generateAllUri("/", 1, 1, FileReq.FileType.FILE, 0, null, refresh, false,
                false);
    }

    private static String column(Uri uri, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, null, null, null);
        try {
            // Returns null on an empty cursor, so callers can poll for a row that may not exist
            // yet; a missing column throws instead.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        } finally {
            c.close();
        }
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads to the end of the stream in 4096-byte chunks, and the finally closes the stream
        // even when a read throws.
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
