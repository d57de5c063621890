/*
 * Holds the outcome of a thumbnail batch: failed ids in a list, and successful ids mapped to
 * strings; both are created empty.
 */
package com.xiaomi.drivesdk.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data structure of cloud thumbnail.
 */
public class ThumbnailData {

    public List<String> failIdList = new ArrayList<String>();
    public Map<String, String> successIdMap = new HashMap<String, String>();
}
