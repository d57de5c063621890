package com.android.midrive.model;

import miui.cloud.sync.VipInfo;

/**
 * Carries a VipInfo object, stored exactly as passed, null included.
 */
public class VipInfoEvent {
    public VipInfo info;

    public VipInfoEvent(VipInfo info) {
        super();
        this.info = info;
    }

}
