/*
 * Stand-in for one step of Android's broadcast delivery that Robolectric leaves out: before it
 * matches receivers' filters, Android resolves the MIME type of a broadcast whose data is a
 * content: URI (through the provider's getType); Robolectric matches the intent's own type only.
 * Not rebuilt beyond this.
 */
package com.android.midrive;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Context whose sendBroadcast hands on the intent with its resolved type, so a receiver that
 * filters on a data type (FileFragment's "DB_SYNC" receiver) gets the broadcast as on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BroadcastTypeShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        // The type is resolved only when the intent has none of its own; a type already set is
        // kept, type stays null, and the intent goes on unchanged.
        String type = intent.getType() == null ? intent.resolveType(
                RuntimeEnvironment.getApplication().getContentResolver()) : null;
        // A copy carries the resolved type, so the caller's intent is left as it was;
        // setDataAndType keeps the data, which setType alone would clear.
        super.sendBroadcast(type == null ? intent
                : new Intent(intent).setDataAndType(intent.getData(), type));
    }
}
