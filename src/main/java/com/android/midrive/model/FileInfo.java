/*
 * Holds the details of one local or drive file and passes them between components as a Parcelable.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them. Booleans
 * travel as ints 1 or 0, and fileType tells a volume file from a drive file.
 */
package com.android.midrive.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfo implements Parcelable {
    public String fileName;
    public String filePath;
    public String sha1;
    public long fileSize;
    public boolean isDirectory;
    public long modifyTime;
    public boolean canRead;
    public boolean canWrite;
    /**
     * A plain new FileInfo() counts as a volume file until fileType is set, so isMiDriveFile
     * returns false by default.
     */
    public int fileType = FILE_IN_VOLUME;

    public static final int FILE_IN_VOLUME = 0;
    public static final int FILE_IN_MI_DRIVE = 1;

    public FileInfo() { }

    /**
     * The read order must match writeToParcel field by field. A field added to one side only would
     * shift every later value.
     */
    public FileInfo(Parcel source) {
        fileName = source.readString();
        filePath = source.readString();
        sha1 = source.readString();
        fileSize = source.readLong();
        isDirectory = source.readInt() != 0;
        modifyTime = source.readLong();
        canRead = source.readInt() != 0;
        canWrite = source.readInt() != 0;
        fileType = source.readInt();
    }

    public boolean isMiDriveFile() {
        return fileType == FILE_IN_MI_DRIVE;
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel source) {
            return new FileInfo(source);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(sha1);
        dest.writeLong(fileSize);
        dest.writeInt(isDirectory ? 1 : 0);
        dest.writeLong(modifyTime);
        dest.writeInt(canRead ? 1 : 0);
        dest.writeInt(canWrite ? 1 : 0);
        dest.writeInt(fileType);
    }
}
