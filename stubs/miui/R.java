/* Stand-in for the host framework's miui.R: only the members this app calls. */
package miui;

/**
 * Resources of the host framework, pointing at Android's own themes and drawables.
 */
public final class R {

    public static final class style {
        public static final int Theme_Light = android.R.style.Theme_Holo_Light;
        public static final int Theme_Light_NoTitle = android.R.style.Theme_Holo_Light_NoActionBar;
    }

    public static final class drawable {
        public static final int file_icon_picture = android.R.drawable.ic_menu_gallery;
        public static final int action_button_update_light = android.R.drawable.ic_menu_upload;
        public static final int action_button_paste_light = android.R.drawable.ic_input_get;
    }
}
