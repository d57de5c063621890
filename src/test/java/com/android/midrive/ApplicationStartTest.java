/*
 * Idles the main looper through serviceManager() so the bind to the service connects, then checks
 * that the UI process's ServiceManager publishes the file-info, file-operation and local-index
 * services, the file-operation one being the FileOperService implementation itself.
 */
package com.android.midrive;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.midrive.service.ServiceManager;
import com.android.midrive.service.aidl.IFileInfoService;
import com.android.midrive.service.aidl.IFileOperService;
import com.android.midrive.service.aidl.ILocalIndexService;
import com.android.midrive.service.impl.FileOperService;

import org.junit.Test;

public class ApplicationStartTest extends DriveTestCase {

    @Test
    public void startBindsServiceAndPublishesSubServices() throws Exception {
        ServiceManager sm = serviceManager();
        assertNotNull(sm.getService(IFileInfoService.class));
        assertTrue(sm.getService(IFileOperService.class) instanceof FileOperService);
        assertNotNull(sm.getService(ILocalIndexService.class));
    }
}
