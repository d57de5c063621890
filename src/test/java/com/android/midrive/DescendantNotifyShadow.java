/*
 * Stand-in for one step of Android's content notification that Robolectric leaves out: Android
 * hands a change of a URI also to the observers registered on URIs below it (e.g. a change of
 * .../v_file reaches a list loader watching .../v_file/2); Robolectric notifies only observers on
 * the URI itself and, for notifyForDescendants, on its ancestors. Not rebuilt beyond this.
 */
package com.android.midrive;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Objects;

/**
 * ContentResolver whose notifyChange also reaches the observers registered on descendants of the
 * changed URI, as ContentService does on a device.
 */
@Implements(ContentResolver.class)
public class DescendantNotifyShadow extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        // Robolectric's own delivery runs first, so observers on the URI itself and on its
        // ancestors are notified as before; the loop below adds only the descendants.
        super.notifyChange(uri, observer, flags);
        // Robolectric's private static list of registrations, read by reflection; the entries' uri
        // and observer fields are read by name, so these names must match the Robolectric library
        // on the classpath.
        List<Object> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class,
                "contentObservers");
        for (Object entry : entries) {
            Uri registered = ReflectionHelpers.getField(entry, "uri");
            ContentObserver target = ReflectionHelpers.getField(entry, "observer");
            // The observer passed in as the change's source is skipped; every other matching one
            // gets dispatchChange with selfChange false and the changed URI, not its own
            // registered one.
            if (target != observer && isBelow(registered, uri)) {
                target.dispatchChange(false, uri);
            }
        }
    }

    /**
     * A slash is added before startsWith, so a change of /a reaches /a/2 but not /ab, and a URI is
     * never below itself; null paths or different authorities never match.
     */
    private static boolean isBelow(Uri registered, Uri changed) {
        return Objects.equals(registered.getAuthority(), changed.getAuthority())
                && registered.getPath() != null && changed.getPath() != null
                && registered.getPath().startsWith(changed.getPath() + "/");
    }
}
