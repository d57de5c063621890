/* Stand-in for the host framework's miui.app.Activity: only the members this app calls. */
package miui.app;

/**
 * The host framework's base activity. The app calls only members it inherits from
 * android.app.Activity.
 */
public class Activity extends android.app.Activity {
}
