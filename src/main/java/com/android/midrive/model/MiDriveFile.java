/*
 * Extends the drive SDK's MetaData with a deleted flag, an optional child list and Parcelable
 * support. It can be built from a MetaData, where the deleted flag comes from status, or from a
 * MiFile, whose named columns fill the fields. It can also be built from a Parcel. The Parcel
 * constructor and writeToParcel must keep the same field order. Children are parcelled in a nested
 * way through the same CREATOR.
 */
package com.android.midrive.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.midrive.provider.file.MiFile;
import com.xiaomi.drivesdk.data.MetaData;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class MiDriveFile extends MetaData implements Parcelable {
    /**
     * Set from status when built from MetaData, false when built from MiFile, and restored from
     * the parcel otherwise.
     */
    public boolean isDeleted;

    public void setThumbUrl(String url) {
        thumbUrl = url;
    }

    public boolean isFile() {
        return type == MetaDataType.FILE;
    }

    public boolean isDirectory() {
        return type == MetaDataType.FOLDER;
    }

    /**
     * Stays null until addChildren gets a non-null collection, so getChildren may return null.
     */
    private List<MiDriveFile> children;
    public List<MiDriveFile> getChildren() {
        return children;
    }

    /**
     * A null collection is ignored. Calling this twice appends, so duplicates are kept.
     */
    public void addChildren(Collection<MiDriveFile> c) {
        if (c != null) {
            if (children == null) {
                children = new LinkedList<MiDriveFile>();
            }
            children.addAll(c);
        }
    }

    /**
     * Copies fields one by one. The labels list is shared by reference with meta, not copied. A
     * null meta leaves every field at its default.
     */
    public MiDriveFile(MetaData meta) {
        super();
        if (meta != null) {
            id = meta.id;
            name = meta.name;
            type = meta.type;
            size = meta.size;
            createTime = meta.createTime;
            modifyTime = meta.modifyTime;
            sha1 = meta.sha1;
            revision = meta.revision;
            thumbUrl = meta.thumbUrl;
            path = meta.path;
            labels = meta.labels;
            parentId = meta.parentId;
            fileCount = meta.fileCount;
            status = meta.status;

            // For example, a null or empty status gives false and "normal" gives false. Any other
            // value, such as "deleted", gives true.
            isDeleted = !TextUtils.isEmpty(meta.status) && !TextUtils.equals(meta.status, "normal");
        }
    }

    /**
     * Only the listed columns are read. status, labels and fileCount keep their defaults, and type
     * comes from isFolder.
     */
    public MiDriveFile(MiFile miFile) {

        if (miFile != null) {
            this.id = miFile.getFileId();
            this.path = miFile.getPath();
            this.parentId = miFile.getString("parent_id");
            this.name = miFile.getString("name");
            this.size = miFile.getLong("size");
            this.sha1 = miFile.getString("sha1");
            this.revision = miFile.getString("rev");
            this.createTime = miFile.getLong("create_time");
            this.modifyTime = miFile.getLong("modify_time");
            this.thumbUrl = miFile.getString("thumb_url");
            this.type = miFile.isFolder() ? MetaDataType.FOLDER : MetaDataType.FILE;

            isDeleted = false;
        }
    }

    public MiDriveFile() {
    }


    /**
     * type travels as its enum name. An unknown name makes valueOf throw IllegalArgumentException,
     * and a null name stays null.
     */
    public MiDriveFile(Parcel source) {
        id = source.readString();
        parentId = source.readString();
        path = source.readString();
        name = source.readString();
        String t = source.readString();
        type = (t != null) ? MetaDataType.valueOf(t) : null;

        size = source.readLong();
        sha1 = source.readString();
        revision = source.readString();
        createTime = source.readLong();
        modifyTime = source.readLong();
        isDeleted = source.readInt() != 0;
        fileCount = source.readInt();
        thumbUrl = source.readString();
        status = source.readString();
        labels = source.createStringArrayList();

        // Each child is read by this same constructor through CREATOR, so the whole tree is read
        // back. A null child list stays null.
        children = source.createTypedArrayList(CREATOR);
    }

    public static final Creator<MiDriveFile> CREATOR = new Creator<MiDriveFile>() {
        @Override
        public MiDriveFile createFromParcel(Parcel source) {
            return new MiDriveFile(source);
        }

        @Override
        public MiDriveFile[] newArray(int size) {
            return new MiDriveFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor. type is written by name, so renaming an
     * enum constant breaks parcels already written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString((type != null) ? type.toString() : null);

        dest.writeLong(size);
        dest.writeString(sha1);
        dest.writeString(revision);
        dest.writeLong(createTime);
        dest.writeLong(modifyTime);
        dest.writeInt(isDeleted ? 1 : 0);
        dest.writeInt(fileCount);
        dest.writeString(thumbUrl);
        dest.writeString(status);
        dest.writeStringList(labels);

        dest.writeTypedList(children);
    }
}
