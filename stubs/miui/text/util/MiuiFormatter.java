/* Stand-in for the host framework's miui.text.util.MiuiFormatter: only the members this app calls. */
package miui.text.util;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Text formatting helpers of the host framework.
 */
public class MiuiFormatter {

    /**
     * A size in bytes as short text for the user, e.g. "1.5 MB".
     */
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
