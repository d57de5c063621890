/*
 * Holds the metadata of one cloud item, a file or a folder as MetaDataType tells, in public
 * mutable fields. Equality and hashing look only at the identity and timestamp fields, so two
 * records that differ just in size, sha1, labels or status count as equal.
 */
package com.xiaomi.drivesdk.data;

import java.util.List;
import java.util.Objects;

/**
 * Data structure of cloud file meta data.
 */
public class MetaData {

    private static final String TAG = MetaData.class.getSimpleName();

    public MetaDataType type;
    public String id;
    public String parentId;
    public String name;
    public long createTime;
    public long modifyTime;
    public List<String> labels;
    public String sha1;
    public String revision;
    public long size;
    public String path;
    public String thumbUrl;
    public int fileCount;
    public String status;

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof MetaData) {
            MetaData object = (MetaData) o;
            // Needs type, id, parentId and name to be non-null on this instance; null fields on
            // the other object only make the match fail.
            if (type.equals(object.type)
                    && id.equals(object.id)
                    && parentId.equals(object.parentId)
                    && name.equals(object.name)
                    && (createTime == object.createTime)
                    && (modifyTime == object.modifyTime)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields that equals compares, so equal records give equal hashes;
        // Objects.hash accepts null fields.
        return Objects.hash(type, id, parentId, name, createTime, modifyTime);
    }

    @Override
    public String toString() {
        // Prints every field, including those that equals ignores, with string values wrapped in
        // single quotes.
        return "MetaData{"
                + "type=" + type
                + ", id='" + id + '\''
                + ", parentId='" + parentId + '\''
                + ", name='" + name + '\''
                + ", createTime=" + createTime
                + ", modifyTime=" + modifyTime
                + ", labels=" + labels
                + ", sha1='" + sha1 + '\''
                + ", revision='" + revision + '\''
                + ", size=" + size
                + ", path='" + path + '\''
                + ", thumbUrl='" + thumbUrl + '\''
                + ", fileCount=" + fileCount
                + ", status='" + status + '\''
                + '}';
    }

    public enum MetaDataType {
        FOLDER,
        FILE
    }
}
