/*
 * Progress callbacks: MiCloudFileClient calls onDataSended during uploads and onDataReceived
 * during downloads.
 */
package com.xiaomi.opensdk.file.model;

/**
 * Progress of a file transfer: offset is the number of bytes done out of fileSize.
 */
public interface MiCloudFileListener {

    void onDataSended(long offset, long fileSize);

    void onDataReceived(long offset, long fileSize);
}
