/* Stand-in for the host framework's miui.external.Application: only the members this app calls. */
package miui.external;

import android.content.Context;

/**
 * An android.app.Application that hands its lifecycle to the delegate returned by
 * {@link #onCreateApplicationDelegate()}.
 */
public abstract class Application extends android.app.Application {

    private ApplicationDelegate mApplicationDelegate;

    /**
     * Called once, when the base context is attached.
     */
    public abstract ApplicationDelegate onCreateApplicationDelegate();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mApplicationDelegate = onCreateApplicationDelegate();
        // The delegate wraps the same base context as this Application.
        mApplicationDelegate.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplicationDelegate.onCreate();
    }
}
