/*
 * Hashes a file by streaming it through SHA-1 and formatting the digest as lowercase hex.
 */
package com.android.midrive.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Content hashes of local files, in the form the server reports them.
 */
public class Encode {
    private static final String LOG_TAG = "Encode";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * The SHA-1 of the file's content as 40 lowercase hex digits, or "" when the file cannot be
     * read.
     */
    public static String SHA1Encode(File file) {
        InputStream in = null;
        try {
            // An unavailable algorithm, a missing file and a read error all end in the catch and
            // return "".
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8 * 1024];
            int count;
            // The file is read in 8 KiB chunks, so its size does not set the memory used.
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // High nibble, then low: byte 0xA5 is -91, -91 >> 4 is -6, & 0x0f gives 10 ('a'),
                // and -91 & 0x0f gives 5, so "a5".
                sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to hash " + file, e);
            return "";
        } finally {
            // Runs on success and on failure alike, so the stream is closed either way.
            MoreCloseables.closeQuietly(LOG_TAG, in);
        }
    }
}
