/* Stand-in for the host framework's miui.v5.android.support.view.ViewPager: only the members this app calls. */
package miui.v5.android.support.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The host framework's copy of the support ViewPager: support-v4's ViewPager
 * (ViewPager.OnPageChangeListener is support-v4's).
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
