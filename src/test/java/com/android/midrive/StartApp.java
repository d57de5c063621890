/*
 * Runs the whole start as one test: putServerContent fills the server while an account exists and
 * then removes it, the launcher activity is built from the manifest, a click on the login button
 * signs in through SignInShadow, and waitForList pumps until the three rows of the root show.
 * shownTexts and writeScreen report the screens on standard output and as a PNG. The shadows in
 * @Config replace sign-in, the caller's pid and broadcast type resolution for this class only.
 */
package com.android.midrive;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.midrive.api.MiDriveApi;
import com.xiaomi.drivesdk.MiDriveMaster;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start in its host, Robolectric (not part of the test run; see README "Start"):
 * the replacement server on a free port with two folders and a file, the app launched from the
 * manifest's launcher entry, sign-in through the sign-in stand-in, then the file list of the
 * server's root. Prints the texts each screen shows and writes the file list to
 * target/start-screen.png.
 */
@Config(shadows = {SignInShadow.class, UiProcessShadow.class, BroadcastTypeShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends DriveTestCase {
    private static final String SCREEN_FILE = "target/start-screen.png";

    @Test
    public void start() throws Exception {
        putServerContent();

        // The launcher's way in: the manifest's MAIN/LAUNCHER activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class is loaded by the name in the launch intent and checked to be an
        // Activity, so the test follows whatever the manifest declares as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before their texts are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launched " + launch.getComponent().flattenToShortString());
        System.out.println("Login screen: " + shownTexts(activity));

        activity.findViewById(R.id.forward_login).performClick();
        // Three rows are expected: the two folders and readme.txt.
        ListView list = waitForList(activity, 3);
        System.out.println("Signed in as " + new MiDriveApi(activity).getAccountName()
                + "; file list of the server's root, " + list.getCount() + " rows");
        System.out.println("File list screen: " + shownTexts(activity));
        System.out.println("Screen written to " + writeScreen(activity).getPath());
    }

    /**
     * Makes the server's content as the user who will sign in (the SDK needs the account), then
     * takes the account off again so the start shows the login screen.
     */
    private void putServerContent() throws Exception {
        signIn();
        MiDriveMaster master = MiDriveMaster.getInstance(RuntimeEnvironment.getApplication());
        master.createFolder(USER_ID, "0", "Documents");
        master.createFolder(USER_ID, "0", "Photos");
        File readme = mTemp.newFile("readme.txt");
        try (FileOutputStream out = new FileOutputStream(readme)) {
            out.write("Hello from the drive.\n".getBytes("UTF-8"));
        }
        master.createFile(USER_ID, readme, "0", "readme.txt", null);
        // The content stays on the server after the account is removed, so the later sign-in finds
        // it.
        AccountManager.get(RuntimeEnvironment.getApplication()).removeAccountExplicitly(mAccount);
    }

    private ListView waitForList(Activity activity, int rows) throws Exception {
        // Shown once its rows are in and the loading spinner is gone.
        waitFor("the file list", () -> {
            View list = activity.findViewById(android.R.id.list);
            // getChildCount counts the row views laid out, not the adapter's items, so the list
            // must also be laid out before the wait ends.
            return list != null && ((ListView) list).getChildCount() == rows
                    && activity.findViewById(R.id.refresh_progress).getVisibility() != View.VISIBLE;
        });
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The texts of the shown TextViews (buttons included), in the order of the view tree. */
    private static List<String> shownTexts(Activity activity) {
        // Idles the main looper first so pending layout and text updates are applied before the
        // tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree, so texts inside a GONE or INVISIBLE
        // container are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Buttons are TextViews, so their labels are collected too; empty texts are skipped.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static File writeScreen(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; under GraphicsMode NATIVE, draw renders
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(SCREEN_FILE);
        // The path is relative to the working directory; mkdirs creates target if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
