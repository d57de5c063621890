/* Stand-in for the host framework's miui.view.ViewPager: only the members this app calls. */
package miui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The host framework's view pager: support-v4's ViewPager (ViewPager.OnPageChangeListener is
 * support-v4's).
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
