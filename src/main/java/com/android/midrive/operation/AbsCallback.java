/*
 * Empty ServiceManager.Callback, so subclasses override only the hooks they need.
 */
package com.android.midrive.operation;

import com.android.midrive.service.ServiceManager;

public class AbsCallback implements ServiceManager.Callback {

    @Override
    public void onServiceReady(ServiceManager mgr) {
    }

}
