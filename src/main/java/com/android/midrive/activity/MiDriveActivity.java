/*
 * Decides which fragment fills R.id.container and swaps it on request. The choice is made at
 * creation and on each new intent through showStartFragment, by fragments through switchFragment,
 * and by a LogoutEvent delivered by EventBus between the registration in onCreate and the
 * unregistration in onDestroy. Every new fragment comes from FragmentFactory and is tagged with
 * its node name. A back press goes first to the container fragment and reaches the activity only
 * when that fragment does not consume it.
 */
package com.android.midrive.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.R;
import com.android.midrive.fragment.FragmentFactory;
import com.android.midrive.model.LogoutEvent;

import de.greenrobot.event.EventBus;

import miui.os.Build;

/**
 * Launcher activity. It hosts one fragment at a time in R.id.container, created by
 * FragmentFactory on the fragments' request, and on tablets the category pane beside it. Without
 * a logged-in account it shows the login screen, otherwise the file list or the fragment named by
 * the "extra_fragment" extra.
 */
public class MiDriveActivity extends BaseActivity implements IFragmentSwitcher {

    private static final String LOG_TAG = "MiDriveActivity";

    /**
     * Fragment tag to show, sent by the transfer notification of TaskIntentService.
     */
    public static final String EXTRA_FRAGMENT = "extra_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The category pane below is added under the same Build.IS_TABLET flag that picks the
        // layout.
        setContentView(Build.IS_TABLET ? R.layout.midrive_pad : R.layout.midrive_phone);
        // Registering is what lets onEventMainThread receive LogoutEvent on the main thread; the
        // matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        FragmentManager fm = getFragmentManager();
        // Fragments restored after a recreation are already in place and are not added again.
        if (Build.IS_TABLET && fm.findFragmentById(R.id.category_fragment) == null) {
            fm.beginTransaction()
                    .add(R.id.category_fragment,
                            FragmentFactory.create(FragmentFactory.TAG_PAD_CATEGORY, null),
                            FragmentFactory.TAG_PAD_CATEGORY)
                    .commit();
        }
        // On a fresh start savedInstanceState is null. After a recreation the restored container
        // fragment is kept, and the start fragment is shown only if the container came back empty.
        if (savedInstanceState == null || fm.findFragmentById(R.id.container) == null) {
            showStartFragment(getIntent().getStringExtra(EXTRA_FRAGMENT));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls then see the new extras rather than those of the launch intent.
        setIntent(intent);
        String tag = intent.getStringExtra(EXTRA_FRAGMENT);
        // Unlike onCreate, a new intent without a tag leaves the current screen as it is rather
        // than falling back to the file list.
        if (!TextUtils.isEmpty(tag)) {
            showStartFragment(tag);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The login screen while no account is logged in, otherwise the requested fragment or the
     * file list when none is requested.
     */
    private void showStartFragment(String tag) {
        // The login check comes first, so a requested tag is overridden: an intent carrying
        // TAG_FILE_LIST while logged out still shows TAG_LOGIN.
        if (!getApi().isLogined()) {
            tag = FragmentFactory.TAG_LOGIN;
        } else if (TextUtils.isEmpty(tag)) {
            tag = FragmentFactory.TAG_FILE_LIST;
        }
        switchFragment(tag, null);
    }

    @Override
    public boolean switchFragment(String node, Bundle args) {
        // FragmentFactory returns null for a node it does not know; the container is then left
        // unchanged and the caller gets false.
        Fragment fragment = FragmentFactory.create(node, args);
        if (fragment == null) {
            Log.w(LOG_TAG, "unknown fragment: " + node);
            return false;
        }
        // Switches are also requested from event callbacks that may run after the state was
        // saved, so the loss of this transaction on a recreation is accepted.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, node)
                .commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        // The fragment's onBackPressed returning true means it handled the press, for example by
        // going up a folder, and the activity must not finish.
        if (fragment instanceof IBackPressed && ((IBackPressed) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public void onEventMainThread(LogoutEvent event) {
        Log.d(LOG_TAG, "account logged out, back to login");
        // Whatever screen is showing is replaced by the login screen, whatever fragment requested
        // it.
        switchFragment(FragmentFactory.TAG_LOGIN, null);
    }
}
