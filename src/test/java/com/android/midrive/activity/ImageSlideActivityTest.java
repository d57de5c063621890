/*
 * Each test starts from the same setUp: signed in on Wi-Fi with the service bound, two identical
 * PNGs uploaded to the server's root, a query of the root through the provider and a wait until
 * the files are in the database, then the file list's click on a.png and the viewer built from the
 * intent that click started. The tests page and tap, delete with and without a network, and run
 * save and send through OpenFileActivity, checking toasts, the server's listing and the file
 * bytes. UiProcessShadow and DescendantNotifyShadow let the viewer's loader reload when the
 * provider changes.
 */
package com.android.midrive.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.midrive.ConfigFactory;
import com.android.midrive.DescendantNotifyShadow;
import com.android.midrive.DriveTestCase;
import com.android.midrive.R;
import com.android.midrive.UiProcessShadow;
import com.android.midrive.fragment.FileFragment;
import com.android.midrive.model.FileInfo;
import com.android.midrive.operation.OpenFileActivity;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.widget.PhotoView;
import com.xiaomi.drivesdk.MiDriveMaster;
import com.xiaomi.drivesdk.data.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The image viewer as the file list starts it for a picture in the current folder. */
@Config(shadows = {UiProcessShadow.class, DescendantNotifyShadow.class,
        ImageSlideActivityTest.ManagedDialogShadow.class})
public class ImageSlideActivityTest extends DriveTestCase {
    private MiDriveMaster mMaster;
    private MiDriveActivity mMain;
    private ImageSlideActivity mSlide;
    // The bytes of one 4×4 PNG, uploaded as both images and compared against the saved and sent
    // files.
    private byte[] mPng;

    @Before
    public void setUp() throws Exception {
        signIn();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Called for its side effect: idling the main looper lets the bind to the service connect
        // before any request is made.
        serviceManager();
        mMaster = MiDriveMaster.getInstance(mContext);
        mPng = png();
        upload("a.png");
        upload("b.png");
        // The rows do not arrive with this query, so waitFor pumps until /b.png, the later upload,
        // is in the database.
        mResolver.query(FileReq.generateUri("/", 1, 1, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.AUTO, true, false), null, null, null, null).close();
        waitFor("images in the database", () -> rows("/b.png") > 0);
        mMain = Robolectric.buildActivity(MiDriveActivity.class).setup().get();
        FileFragment list = (FileFragment) mMain.getFragmentManager()
                .findFragmentById(R.id.container);
        FileInfo info = new FileInfo();
        info.fileName = "a.png";
        info.filePath = "/a.png";
        // doClickFile is called directly with a FileInfo that holds only a name and path, instead
        // of a click on a list row.
        list.doClickFile(info);
        Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        mSlide = Robolectric.buildActivity(ImageSlideActivity.class, intent).setup().get();
        // The adapter fills from a loader, so its count reaches 2 only after pumping.
        waitFor("two pages", () -> mSlide.mAdapter.getCount() == 2);
    }

    @Test
    public void pagesThroughFolderImagesWithThumbnailsAndTapTogglesBars() throws Exception {
        TextView index = (TextView) mSlide.findViewById(R.id.page_index);
        assertEquals("1/2", index.getText().toString());
        // The thumbnail loads in the background, and the page's drawable stays null until it
        // arrives.
        waitFor("thumbnail shown", () -> currentPhoto().getDrawable() != null);
        View titleBar = mSlide.findViewById(R.id.title_bar);
        // No animation before the tap, so the ones present after it show that the tap toggled the
        // bars.
        assertNull(titleBar.getAnimation());

        tap(currentPhoto());
        assertNotNull(titleBar.getAnimation());
        assertNotNull(mSlide.findViewById(R.id.action_bar).getAnimation());

        mSlide.mPager.setCurrentItem(1);
        // Idling lets the page change reach the index text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", index.getText().toString());
    }

    @Test
    public void deleteMovesShownImageOffTheFolder() throws Exception {
        mSlide.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        waitFor("delete toast", () -> mContext.getString(R.string.delete_success)
                .equals(ShadowToast.getTextOfLatestToast()));

        // The server keeps only b.png; the page count then falling to 1 shows that the viewer
        // reloaded after the provider's change.
        assertEquals("[b.png]", serverRoot());
        waitFor("one page left", () -> mSlide.mAdapter.getCount() == 1);
    }

    @Test
    public void deleteWithoutNetworkToastsAndKeepsImage() throws Exception {
        // A negative type leaves no active network.
        setNetwork(-1);
        mSlide.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mContext.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals("[a.png, b.png]", serverRoot());
    }

    @Test
    public void saveCopiesImageToDownloadAndSendSharesIt() throws Exception {
        // The expected path under the store root's Download folder, used both in the toast text
        // and to read the saved bytes.
        File saved = new File(ConfigFactory.getConfig(mContext).getStoreRoot(), "Download/a.png");
        runOpenFile(R.id.save);
        assertEquals(mContext.getString(R.string.file_already_downlaoded, saved.getPath()),
                ShadowToast.getTextOfLatestToast());
        assertArrayEquals(mPng, Files.readAllBytes(saved.toPath()));

        runOpenFile(R.id.send);
        Intent send = shadowOf(mSlide).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's path is read as a local file, so this passes only when send shares a
        // file: URI.
        assertArrayEquals(mPng, Files.readAllBytes(new File(stream.getPath()).toPath()));
    }

    /** Presses an action button that fetches the image and hands OpenFileActivity's result back. */
    private void runOpenFile(int button) throws Exception {
        mSlide.findViewById(button).performClick();
        // Both actions start OpenFileActivity for a result: it is built from that intent and
        // pumped until it finishes, and its result code and intent are then handed back to the
        // viewer.
        Intent intent = shadowOf(mSlide).getNextStartedActivityForResult().intent;
        OpenFileActivity open = Robolectric.buildActivity(OpenFileActivity.class, intent).setup()
                .get();
        waitFor("image fetched", open::isFinishing);
        shadowOf(mSlide).receiveResult(intent, shadowOf(open).getResultCode(),
                shadowOf(open).getResultIntent());
    }

    /** The photo of the page the pager shows. */
    private PhotoView currentPhoto() {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < mSlide.mPager.getChildCount(); i++) {
            View page = mSlide.mPager.getChildAt(i);
            // The shown page is the child whose left edge equals the pager's scroll offset, since
            // the pager also keeps neighbouring pages as children.
            if (page.getLeft() == mSlide.mPager.getScrollX()) {
                return (PhotoView) page.findViewById(R.id.scaleimageview);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** A finger down and up, then the wait after which a tap is not a double tap. */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time; the up comes 50 ms later at the same point, so the
        // gesture is a tap rather than a long press or a move.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10,
                0));
        // 500 ms is past Android's double-tap timeout, so the single tap is confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String serverRoot() throws Exception {
        List<String> names = new ArrayList<String>();
        for (MetaData md : mMaster.getChildren(USER_ID, "0")) {
            names.add(md.name);
        }
        // Sorted so the string compares equal whatever order the server lists them in, e.g.
        // [a.png, b.png].
        Collections.sort(names);
        return names.toString();
    }

    private void upload(String name) throws Exception {
        File file = new File(mTemp.newFolder(), name);
        Files.write(file.toPath(), mPng);
        // Uploaded through the SDK rather than the app, into the same parent "0" that serverRoot
        // lists.
        mMaster.createFile(USER_ID, file, "0", name, null);
    }

    private static byte[] png() {
        // A blank 4×4 ARGB bitmap compressed to PNG; the bytes come out the same on every call, so
        // they can be compared after save and send.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private int rows(String path) {
        // Queried with ActionRule.NOT_DO, unlike setUp's AUTO query; waitFor calls this until the
        // file's row is there.
        Uri uri = FileReq.generateAllUri(path, 0, 0, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.NOT_DO, false, false);
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Stand-in for Android's managed dialogs, which Robolectric's ShadowActivity replaces with
     * its own that asks only onCreateDialog(int): Android's showDialog asks
     * onCreateDialog(int, Bundle), where the viewer builds its dialogs.
     */
    @Implements(Activity.class)
    public static class ManagedDialogShadow extends ShadowActivity {
        @RealObject
        private Activity mRealActivity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's own showDialog(int, Bundle), which calls onCreateDialog(int,
            // Bundle), instead of ShadowActivity's version.
            return reflector(DialogReflector.class, mRealActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            // Dismissal also goes to Activity's own method, because the dialog was created and
            // recorded by Activity's managed-dialog code, not by the shadow.
            reflector(DialogReflector.class, mRealActivity).dismissDialog(id);
        }

        @ForType(Activity.class)
        interface DialogReflector {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);
        }
    }
}
