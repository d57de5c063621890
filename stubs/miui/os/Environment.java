/* Stand-in for the host framework's miui.os.Environment: only the members this app calls. */
package miui.os;

/**
 * Storage environment of the host framework.
 */
public class Environment {

    /**
     * The state of the primary external storage, e.g. "mounted" (android.os.Environment's
     * MEDIA_* values).
     */
    public static String getExternalStorageState() {
        return android.os.Environment.getExternalStorageState();
    }
}
