/*
 * Gathers one page of sync output: the metadata items, a watermark, a sync token and a flag
 * telling whether more pages follow.
 */
package com.xiaomi.drivesdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure of cloud sync file result.
 */
public class SyncResult {
    public long waterMark;
    public String syncToken;
    public boolean hasMore;
    public List<MetaData> metaDataList;

    /**
     * Creates the list on the first append, so metaDataList stays null when nothing was added.
     */
    public void appendMetaData(MetaData syncMetaData) {
        if (metaDataList == null) {
            metaDataList = new ArrayList<MetaData>();
        }
        metaDataList.add(syncMetaData);
    }

    @Override
    public String toString() {
        return "SyncResult{"
                + "waterMark=" + waterMark
                + ", syncToken='" + syncToken + '\''
                + ", hasMore=" + hasMore
                + ", metaDataList=" + metaDataList
                + '}';
    }
}
