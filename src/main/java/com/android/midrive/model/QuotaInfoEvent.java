/*
 * Carries a MiCloudStatusInfo.QuotaInfo object, stored exactly as passed, null included.
 */
package com.android.midrive.model;

import miui.cloud.sync.MiCloudStatusInfo;

public class QuotaInfoEvent {
    public MiCloudStatusInfo.QuotaInfo info;

    public QuotaInfoEvent(MiCloudStatusInfo.QuotaInfo info) {
        super();
        this.info = info;
    }

}
