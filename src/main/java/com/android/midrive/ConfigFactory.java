/*
 * Hands out one process-wide Config, built lazily as a DefaultConfig with double-checked locking
 * on a volatile field. The context from the first call is the one kept, and contexts passed later
 * are ignored.
 */
package com.android.midrive;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class ConfigFactory {

    private static volatile Config sConfig = null;

    public static Config getConfig(Context context) {
        Config config = sConfig;
        if (config == null) {
            synchronized (ConfigFactory.class) {
                config = sConfig;
                if (config == null) {
                    config = new DefaultConfig(context);
                    sConfig = config;
                }
            }
        }
        return config;
    }

    /**
     * Puts the store root at "mi_drive" under the external storage root instead of the base
     * class's app-specific data directory.
     */
    private static class DefaultConfig extends Config {

        private static final String LOCAL_FILE_ROOT_PATH = "mi_drive";

        private DefaultConfig(Context context) {
            super(context);
        }

        @Override
        public String getActionPrefix() {
            return "com.android.midrive";
        }

        @Override
        public String getLocalFileRoot() {
            return new File(Environment.getExternalStorageDirectory(), LOCAL_FILE_ROOT_PATH).getPath();
        }

    }
}
