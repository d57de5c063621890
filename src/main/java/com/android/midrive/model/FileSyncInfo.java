/*
 * Holds one sync result: a watermark, a cursor string and the items it returned, converted from
 * MetaData to MiDriveFile. The object can be parcelled, and the item list travels as a typed list
 * of MiDriveFile.
 */
package com.android.midrive.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.drivesdk.data.MetaData;

import java.util.LinkedList;
import java.util.List;

public class FileSyncInfo implements Parcelable {
    public long waterMark;
    public String cursor;
    private List<MiDriveFile> syncedInfo;

    /**
     * A null or empty srcList gives a null list. For example, a result with no items makes
     * getSyncInfo return null, not an empty list.
     */
    public FileSyncInfo(long waterMark ,String cursor, List<MetaData> srcList) {
        this.waterMark = waterMark;
        this.cursor = cursor;
        List<MiDriveFile> dstList = new LinkedList<MiDriveFile>();
        if (srcList != null && !srcList.isEmpty()) {
            for (MetaData src : srcList) {
                MiDriveFile dst = new MiDriveFile(src);
                dstList.add(dst);
            }
        }

        // Callers of getSyncInfo must check for null rather than for an empty list.
        if (dstList.isEmpty()) {
            dstList = null;
        }
        this.syncedInfo = dstList;
    }

    public List<MiDriveFile> getSyncInfo() {
        return syncedInfo;
    }

    private FileSyncInfo(Parcel source) {
        waterMark = source.readLong();
        cursor = source.readString();
        // A null list written by writeTypedList reads back as null here, so the null-for-empty
        // rule holds after a round trip.
        syncedInfo = source.createTypedArrayList(MiDriveFile.CREATOR);
    }

    public static final Creator<FileSyncInfo> CREATOR = new Creator<FileSyncInfo>() {
        @Override
        public FileSyncInfo createFromParcel(Parcel source) {
            return new FileSyncInfo(source);
        }

        @Override
        public FileSyncInfo[] newArray(int size) {
            return new FileSyncInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(waterMark);
        dest.writeString(cursor);
        dest.writeTypedList(syncedInfo);
    }
}
