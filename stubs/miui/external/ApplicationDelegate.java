/* Stand-in for the host framework's miui.external.ApplicationDelegate: only the members this app calls. */
package miui.external;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Carries the app-level setup for a {@link Application}. It is a ContextWrapper over the
 * application's base context, so the app can use it wherever a Context is needed
 * (getSystemService, getPackageName, getApplicationContext and the rest come from
 * ContextWrapper).
 */
public class ApplicationDelegate extends ContextWrapper {

    public ApplicationDelegate() {
        // The base context is attached later, by the owning Application.
        super(null);
    }

    /**
     * Called by the owning Application with its own base context, before onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Called from the owning Application's onCreate.
     */
    public void onCreate() {
    }
}
