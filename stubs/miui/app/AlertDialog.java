/* Stand-in for the host framework's miui.app.AlertDialog: only the members this app calls. */
package miui.app;

import android.content.Context;

/**
 * The host framework's alert dialog. Its Builder is android.app.AlertDialog.Builder (inherited
 * here as AlertDialog.Builder), whose create() gives the plain Android alert dialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }
}
