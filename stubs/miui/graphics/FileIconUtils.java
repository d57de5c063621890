/* Stand-in for the host framework's miui.graphics.FileIconUtils: only the members this app calls. */
package miui.graphics;

import java.util.HashMap;
import java.util.Locale;

/**
 * File-type icons of the host framework, here Android's own drawables.
 */
public class FileIconUtils {

    private static final HashMap<String, Integer> sIconIds = new HashMap<String, Integer>();

    static {
        putIcon(android.R.drawable.ic_menu_gallery, "png", "jpg", "jpeg", "jpe", "bmp", "gif",
                "webp");
        putIcon(android.R.drawable.ic_lock_silent_mode_off, "mp3", "wav", "wma", "aac", "amr",
                "ogg", "flac", "m4a", "mid", "midi");
        putIcon(android.R.drawable.ic_media_play, "mp4", "3gp", "avi", "mkv", "mov", "wmv",
                "flv", "rmvb", "rm", "mpg", "mpeg", "m4v");
        putIcon(android.R.drawable.ic_menu_edit, "txt", "doc", "docx", "xls", "xlsx", "ppt",
                "pptx", "pdf", "wps", "rtf", "xml", "html", "htm");
        putIcon(android.R.drawable.ic_menu_save, "zip", "rar", "7z", "tar", "gz");
        putIcon(android.R.drawable.sym_def_app_icon, "apk");
    }

    private static void putIcon(int iconId, String... exts) {
        for (String ext : exts) {
            sIconIds.put(ext, iconId);
        }
    }

    /**
     * The drawable id of the icon for a file extension (without the dot, any case); a generic
     * file icon for unknown extensions.
     */
    public static int getFileIconId(String ext) {
        Integer iconId = sIconIds.get(ext.toLowerCase(Locale.US));
        return iconId != null ? iconId : android.R.drawable.ic_menu_agenda;
    }
}
