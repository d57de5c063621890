/* Stand-in for the host framework's miui.os.Build: only the members this app calls. */
package miui.os;

/**
 * Device information of the host framework.
 */
public class Build {

    /**
     * Whether the device is a tablet (pad layout). Read once from the system property
     * "midrive.tablet" ("true" for a tablet); false when it is not set.
     */
    public static final boolean IS_TABLET = Boolean.getBoolean("midrive.tablet");
}
