package com.android.midrive;

import miui.external.ApplicationDelegate;

public class Application extends miui.external.Application {

    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        // A new delegate is built on each call, and MiDriveApplication carries all the app-level
        // setup.
        return new MiDriveApplication();
    }

}
