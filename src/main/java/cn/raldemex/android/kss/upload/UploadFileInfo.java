/*
 * Hashes a local file in one pass. Each read feeds both a whole-file SHA-1 and a per-block SHA-1
 * that is cut every KssDef.BLOCK_SIZE bytes, and the sizes are recorded alongside. The result is
 * immutable and round-trips through JSON, so an upload can be resumed without hashing again.
 * KssUploader and KssUploadInfo rely on the block list, and UploadTaskStore on toJson and
 * fromJson.
 */
package cn.raldemex.android.kss.upload;

import cn.raldemex.android.exception.KscRuntimeException;
import cn.raldemex.android.kss.KssDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Size and SHA-1 (lowercase hex) of a local file and of each of its blocks of KssDef.BLOCK_SIZE
 * bytes. A file of 0 bytes has no blocks.
 */
public class UploadFileInfo {

    private final long mSize;

    private final String mSha1;

    /**
     * Parallel to mBlockSizes: index i in both lists describes the same block.
     */
    private final List<String> mBlockSha1s;

    private final List<Long> mBlockSizes;

    private UploadFileInfo(long size, String sha1, List<String> blockSha1s, List<Long> blockSizes) {
        mSize = size;
        mSha1 = sha1;
        mBlockSha1s = blockSha1s;
        mBlockSizes = blockSizes;
    }

    /**
     * Reads the whole file once. Throws KscRuntimeException(500003) when the file is not a
     * readable regular file or reading it fails.
     */
    public static UploadFileInfo getFileInfo(File file) throws InterruptedException {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new KscRuntimeException(KssDef.ERROR_LOCAL_FILE, file + " is not a exist file.");
        }
        MessageDigest fileDigest = newSha1();
        MessageDigest blockDigest = newSha1();
        List<String> blockSha1s = new ArrayList<>();
        List<Long> blockSizes = new ArrayList<>();
        byte[] buf = new byte[64 * 1024];
        long size = 0;
        long blockSize = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int read;
            // Each read is capped at what is left of the current block, so no read spans a block
            // boundary; with 4194304-byte blocks and 64 KiB reads, exactly 64 reads fill a block.
            // The reset below keeps the cap above zero, since a zero-length read would return 0
            // forever.
            while ((read = in.read(buf, 0, (int) Math.min(buf.length, KssDef.BLOCK_SIZE - blockSize))) >= 0) {
                // Checked after each read, so cancelling a long hash stops within one buffer; the
                // check also clears the interrupt flag.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                fileDigest.update(buf, 0, read);
                blockDigest.update(buf, 0, read);
                size += read;
                blockSize += read;
                if (blockSize == KssDef.BLOCK_SIZE) {
                    // digest() also resets blockDigest, so the next block starts from a fresh
                    // hash.
                    blockSha1s.add(toHex(blockDigest.digest()));
                    blockSizes.add(blockSize);
                    blockSize = 0;
                }
            }
        } catch (IOException e) {
            throw new KscRuntimeException(KssDef.ERROR_LOCAL_FILE, "Can't read " + file + ": " + e, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // A tail shorter than a block is added here. A size that is an exact multiple of
        // BLOCK_SIZE gets no extra empty block. Example: 10485760 bytes gives blocks of 4194304,
        // 4194304 and 2097152.
        if (blockSize > 0) {
            blockSha1s.add(toHex(blockDigest.digest()));
            blockSizes.add(blockSize);
        }
        return new UploadFileInfo(size, toHex(fileDigest.digest()), blockSha1s, blockSizes);
    }

    public long getSize() {
        return mSize;
    }

    public String getSha1() {
        return mSha1;
    }

    public int getBlockCount() {
        return mBlockSha1s.size();
    }

    public String getBlockSha1(int index) {
        return mBlockSha1s.get(index);
    }

    public long getBlockSize(int index) {
        // An index outside 0 to getBlockCount() minus one throws IndexOutOfBoundsException from
        // the list.
        return mBlockSizes.get(index);
    }

    /**
     * {"size":L,"sha1":hex,"blocks":[{"sha1":hex,"size":L},...]}
     */
    public JSONObject toJson() throws JSONException {
        JSONArray blocks = new JSONArray();
        for (int i = 0; i < mBlockSha1s.size(); i++) {
            JSONObject block = new JSONObject();
            block.put("sha1", mBlockSha1s.get(i));
            block.put("size", mBlockSizes.get(i));
            blocks.put(block);
        }
        JSONObject json = new JSONObject();
        json.put("size", mSize);
        json.put("sha1", mSha1);
        json.put("blocks", blocks);
        return json;
    }

    /**
     * The inverse of toJson.
     */
    public static UploadFileInfo fromJson(JSONObject json) throws JSONException {
        // A missing key or a wrong type throws JSONException from the get calls.
        JSONArray blocks = json.getJSONArray("blocks");
        List<String> blockSha1s = new ArrayList<>();
        List<Long> blockSizes = new ArrayList<>();
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            blockSha1s.add(block.getString("sha1"));
            blockSizes.add(block.getLong("size"));
        }
        return new UploadFileInfo(json.getLong("size"), json.getString("sha1"), blockSha1s, blockSizes);
    }

    private static MessageDigest newSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes two lowercase digits per byte, high nibble first. The masks stop a negative byte from
     * sign-extending, so byte -1 gives ff.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16));
            builder.append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
