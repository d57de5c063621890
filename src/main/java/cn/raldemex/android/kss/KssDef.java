package cn.raldemex.android.kss;

/**
 * Constants of the storage (kss) layer: block size and error codes.
 */
public interface KssDef {

    /**
     * Files are hashed and uploaded in blocks of this size; the last block is shorter.
     */
    int BLOCK_SIZE = 4 * 1024 * 1024;

    /**
     * The local file is missing, unreadable, or changed while it was read.
     */
    int ERROR_LOCAL_FILE = 500003;

    /**
     * Writing the downloaded content to the local file failed.
     */
    int ERROR_LOCAL_IO = 403005;

    /**
     * The answer of the storage server could not be read.
     */
    int ERROR_SERVER_DATA = 503000;

    /**
     * The network failed during a transfer.
     */
    int ERROR_NETWORK = 504000;
}
