/*
 * Base for the app's screens: subclasses name a layout and set it up in initView, and get shared
 * helpers for the action bar, toasts, empty and loading views, progress dialogs and fragment
 * switching. onCreate applies the theme and stores the hosting activity, onInflateView inflates
 * the layout, keeps it in mRootView and calls initView, and later helpers such as showEmptyView
 * read that root. Service work goes out through callAfterReady and comes back to onServiceReady,
 * which subclasses override.
 */
package com.android.midrive.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.midrive.R;
import com.android.midrive.ServiceCallback;
import com.android.midrive.activity.IBackPressed;
import com.android.midrive.activity.IFragmentSwitcher;
import com.android.midrive.api.ServiceCaller;
import com.android.midrive.service.ServiceManager;
import com.android.midrive.widget.PathGallery;

import miui.app.ActionBar;
import miui.app.Activity;
import miui.app.Fragment;

public abstract class BaseFragment extends Fragment implements IBackPressed, ServiceCallback.Callbackable {
  /**
   * Captured in onCreate; the progress dialog is built from it, so showProgress needs onCreate to
   * have run.
   */
  protected Activity mActivity;
  /**
   * Holds at most one dialog; showProgress dismisses the previous one before creating another.
   */
  protected ProgressDialog mProgressDialog;
  protected View mRootView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Subclasses change the theme by overriding getThemeId.
    setThemeRes(getThemeId());
    mActivity = (Activity) getActivity();
  }

  public int getThemeId() {
    return miui.R.style.Theme_Light;
  }

  public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View resultView = null;
    // A root view id of 0 means no layout: the method returns null, initView is not called and
    // mRootView stays unset.
    if (getRootViewId() != 0) {
      resultView = inflater.inflate(getRootViewId(), container, false);
      mRootView = resultView;
      initView(mRootView);
    }
    return resultView;
  }

  public abstract int getRootViewId();

  public abstract void initView(View root);

  @Override
  public void onServiceReady(ServiceManager serviceManager, int callId, Object... data) {
  }

  /**
   * On the tablet path the name is shown as a path in a PathGallery; otherwise it is a clickable
   * title that calls onBackPressed. Either view fills the action bar width and replaces the
   * default title.
   */
  public void initActionBar(boolean isTabletPath, String name) {
    ActionBar bar = getActionBar();
    View customActionBar;
    if (isTabletPath) {
      customActionBar = getActivity().getLayoutInflater().inflate(R.layout.action_bar_custom_path_view, null);
      PathGallery pathGallery = (PathGallery) customActionBar.findViewById(R.id.path_gallery);
      pathGallery.setPath(name);
    } else {
      customActionBar = getActivity().getLayoutInflater().inflate(R.layout.action_bar_custom_view_phone, null);
      TextView tv = (TextView) customActionBar.findViewById(R.id.title);
      tv.setClickable(true);
      tv.setText(name);
      tv.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          onBackPressed();
        }
      });
      tv.setBackgroundColor(0xFF0000);
    }

    android.app.ActionBar.LayoutParams params = new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    bar.setCustomView(customActionBar, params);
    bar.setDisplayShowCustomEnabled(true);
    bar.setDisplayShowTitleEnabled(false);
  }

  /**
   * Returns true even when the activity is not an IFragmentSwitcher, in which case nothing
   * happens.
   */
  public boolean switchFragment(String tag, Bundle args) {
    android.app.Activity activity = getActivity();
    if (activity instanceof IFragmentSwitcher) {
      IFragmentSwitcher fragmentSwitcher = (IFragmentSwitcher) activity;
      fragmentSwitcher.switchFragment(tag, args);
    }
    return true;
  }

  public void showToast(int resId) {
    showToast(getString(resId));
  }

  public void showToast(String text) {
    android.app.Activity activity = getActivity();
    if (activity != null) {
      Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Does nothing before the layout is inflated or when it has no empty_view; when it has one, that
   * view is expected to contain an empty_message TextView.
   */
  public void showEmptyView(boolean show, int message) {
    if (mRootView != null) {
      View emptyView = mRootView.findViewById(R.id.empty_view);
      if (emptyView != null) {
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        TextView textView = ((TextView) emptyView.findViewById(R.id.empty_message));
        textView.setText(message);
      }
    }
  }

  public void showProgress(int msgId) {
    showProgress(msgId, false, null);
  }

  public void showProgress(int msgId, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    // A message id of 0 means a dialog with no message text.
    showProgress(msgId == 0 ? null : getString(msgId), cancelable, cancelListener);
  }

  public void showProgress(String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    dismissProgress();
    mProgressDialog = new ProgressDialog(mActivity);
    if (!TextUtils.isEmpty(msg)) {
      mProgressDialog.setMessage(msg);
    }
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setCancelable(cancelable);
    mProgressDialog.setCanceledOnTouchOutside(false);
    if (cancelable) {
      mProgressDialog.setOnCancelListener(cancelListener);
    }
    mProgressDialog.show();
  }

  public void dismissProgress() {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
  }

  public void showLoadingView(View rootView, boolean show) {
    View loadingView = rootView.findViewById(R.id.refresh_progress);
    if (loadingView != null) {
      loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * The default back action closes the whole activity; subclasses can override it to navigate
   * within it.
   */
  @Override
  public boolean onBackPressed() {
    getActivity().finish();
    return true;
  }

  /**
   * Sends the call through ServiceCaller with this fragment as the callback, so results arrive in
   * onServiceReady, which does nothing unless overridden.
   */
  protected void callAfterReady(int methodId, Object... params) {
    ServiceCaller.call(this, methodId, params);
  }
}
