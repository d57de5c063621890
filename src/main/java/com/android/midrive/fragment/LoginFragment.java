/*
 * Login screen: the button checks connectivity, disables itself and shows progress, then signs in
 * through MiDriveApi if needed and fetches an auth token. The token is fetched in work handed to
 * CustomThreadPool.asyncWork and posted on EventBus; onEventMainThread then switches to the file
 * list, or restores the button and hides progress when the token is empty.
 */
package com.android.midrive.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.android.midrive.R;
import com.android.midrive.api.MiDriveApi;
import com.android.midrive.model.LoginTokenEvent;
import com.android.midrive.util.CustomThreadPool;
import com.android.midrive.util.NetworkHelper;

import de.greenrobot.event.EventBus;

public class LoginFragment extends BaseFragment implements View.OnClickListener,
        MiDriveApi.LoginListener {
    private MiDriveApi mApi;
    private Button mLoginButton;
    private View mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = new MiDriveApi(mActivity);
        // Paired with unregister in onDestroy; while registered, onEventMainThread receives
        // LoginTokenEvent posts.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getRootViewId() {
        return R.layout.midrive_login;
    }

    @Override
    public void initView(View rootView) {
        initActionBar(false, getString(R.string.app_name));
        mProgress = rootView.findViewById(R.id.login_progress);
        mLoginButton = (Button) rootView.findViewById(R.id.forward_login);
        mLoginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.forward_login:
            login();
            break;

        default:
            break;
        }
    }

    private void login() {
        if (!NetworkHelper.isNetworkAvailable(getActivity())) {
            showToast(R.string.no_network);
        } else {
            mLoginButton.setEnabled(false);
            mProgress.setVisibility(View.VISIBLE);
            // An already signed-in account skips the login flow and goes straight to the token
            // request.
            if (!mApi.isLogined()) {
                mApi.login(mActivity, getLoginListener());
            } else {
                requestAccountToken();
            }
        }
    }

    private MiDriveApi.LoginListener getLoginListener() {
        return this;
    }

    @Override
    public void onLoginFinish(long id) {
        // An id of -1 marks a failed login and puts the screen back to its idle state.
        if (id != -1) {
            requestAccountToken();
        } else {
            mProgress.setVisibility(View.GONE);
            mLoginButton.setEnabled(true);
        }
    }

    private void requestAccountToken() {
        CustomThreadPool.asyncWork(new Runnable() {

            @Override
            public void run() {
                // Runs inside the work handed to asyncWork; the result returns through EventBus
                // rather than touching views here.
                String token = mApi.getAuthToken();
                EventBus.getDefault().post(new LoginTokenEvent(token));
            }
        });
    }

    /**
     * EventBus delivers methods named onEventMainThread on the main thread, so the view changes
     * here run there. A null event or an empty token counts as failure.
     */
    public void onEventMainThread(LoginTokenEvent event) {
        if (event == null || TextUtils.isEmpty(event.token)) {
            mProgress.setVisibility(View.GONE);
            mLoginButton.setEnabled(true);
        } else {
            switchFragment(FragmentFactory.TAG_FILE_LIST, null);
        }
    }
}
