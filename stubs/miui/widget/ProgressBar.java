/* Stand-in for the host framework's miui.widget.ProgressBar: only the members this app calls. */
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The host framework's progress bar; a horizontal bar unless the layout gives another style.
 */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
