/* Stand-in for the host framework's miui.view.PagerAdapter: only the members this app calls. */
package miui.view;

/**
 * The host framework's pager adapter: support-v4's PagerAdapter.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
