/*
 * Full-screen image viewer that pages through the files of one folder. onCreate reads the folder,
 * the starting file, the sort order and the account from the intent, then starts a cursor loader
 * whose rows feed an ImageSlideAdapter inside a ViewPager. When a load finishes, the pager jumps
 * to the starting file by name, and on the first load only, thumbnails are requested for rows that
 * lack one; the service reply reaches the UI through mPostHandler. The menu key or an item click
 * slides the title and action bars in or out. Delete goes through a confirm dialog and the
 * file-operation service, while save and send first download the file through OpenFileActivity and
 * finish in onActivityResult.
 */
package com.android.midrive.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.midrive.ConfigFactory;
import com.android.midrive.R;
import com.android.midrive.adapter.DelayedCursorLoader;
import com.android.midrive.adapter.ImageSlideAdapter;
import com.android.midrive.operation.OpenFileActivity;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.service.ServiceManager;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.IFileInfoService;
import com.android.midrive.service.aidl.IFileOperService;
import com.android.midrive.service.aidl.Result;
import com.android.midrive.util.NetworkHelper;
import com.android.midrive.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import miui.view.ViewPager;

public class ImageSlideActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, Animation.AnimationListener{

	/**
	 * Keys read by initData; EXTRA_CURRENT_PATH must be present, because onLoadFinished builds a
	 * File from it and new File(null) throws.
	 */
	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_CURRENT_PATH = "current_file";
	public static final String EXTRA_ORDER = "order";
	
	private static final String LOG_TAG = "ImageSlideActivity";
	
	private static final int DIALOG_DELETE_CONFIRM = 1000;
	private static final int DIALOG_PROGRESS = 1001;
	private static final int REQUEST_DOWNLOAD_FILE = 2000;
	public static final int LOADER_ID_IMAGE = 100;
	/**
	 * Call ids are handed to callAfterReady and switched on in onServiceReady; the MSG_ codes are
	 * consumed by mPostHandler.
	 */
	public static final int CALL_ID_THUMB = 201;
	public static final int CALL_ID_DELETE = 202;
	public static final int MSG_DELETE = 301;
	public static final int MSG_THUMB = 302;
	
	private String mPath;
	private String mCurrentPath;
	private String mOrder;
	private String mAccount;

	protected ImageSlideAdapter mAdapter;
	protected ViewPager mPager;

	private Drawable mPageViewBg;
	/**
	 * Set when a save or send starts; cleared by onActivityResult or by MSG_DELETE. While it is
	 * true, onClick ignores every button.
	 */
	private boolean mOperating = false;
	/**
	 * Maintained by the animation listener callbacks; changeOperateVisibility does nothing while
	 * it is true.
	 */
	private boolean mAnimationRunning = false;
	private boolean mOperationBarIsVisibile = false;
	/**
	 * Stays true until the first non-empty load. It gates the one-time thumbnail request and
	 * blocks the background fading in onPageScrolled.
	 */
	private boolean mIsFirstTime = true;
	/**
	 * View id of the save or send button last pressed, so that onActivityResult knows which action
	 * to finish.
	 */
	private int mOperation;

	private View mActionBar;
	private View mTitleBar;
	private TextView mTitle;
	
	/**
	 * Binder callbacks post here so that adapter refreshes and flag changes happen on the thread
	 * that created the handler. MSG_THUMB redraws the pages so they can pick up the new thumbnail
	 * URLs.
	 */
	Handler mPostHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_THUMB:
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_DELETE:
				mOperating = false;
				break;
			default:
				break;
			}
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.midrive_slide_image);
		// initData must run before initLoader, because onCreateLoader reads mPath and mOrder.
		// initViews must also run first, because onLoadFinished uses mAdapter and mPager.
		initData();
		initTitle();
		initViews();
		getLoaderManager().initLoader(LOADER_ID_IMAGE, null, this);
	}
	
	/**
	 * Only looks up the title view; initTitle(int) sets its text.
	 */
	private void initTitle(){
		mTitle = (TextView) findViewById(R.id.page_index);
	}

	private void initData() {
		Intent intent = getIntent();
		mPath = intent.getStringExtra(EXTRA_PATH);
		mCurrentPath = intent.getStringExtra(EXTRA_CURRENT_PATH);
		mOrder = intent.getStringExtra(EXTRA_ORDER);
		mAccount = intent.getStringExtra("extra_account");
	}

	private void initViews() {
		mPager = (ViewPager) findViewById(R.id.slide_gallery);
		mPager.setOnPageChangeListener(this);
		// The adapter starts with no cursor; onLoadFinished supplies one through swapCursor.
		mAdapter = new ImageSlideAdapter(this, null, mAccount, this);
		mPager.setAdapter(mAdapter);
		// The pager background is kept so that onPageScrolled can fade its alpha behind PNG
		// images.
		mPageViewBg = mPager.getBackground();
		mTitleBar = findViewById(R.id.title_bar);
		mActionBar = findViewById(R.id.action_bar);
		// Both bars start hidden, matching mOperationBarIsVisibile being false, so the first
		// toggle slides them in.
		mTitleBar.setVisibility(View.INVISIBLE);
		mActionBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_ID_IMAGE:
			// Queries FILE-type entries under mPath; mOrder is passed in the sort-order slot of
			// the loader.
			Uri uri = FileReq.generateAllUri(mPath, 1, 1, FileReq.FileType.FILE, 0, null,
					FileReq.ActionRule.AUTO, false, false);
			loader = new DelayedCursorLoader(this, uri, null, null, null,
					mOrder);
			break;

		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// With no rows there is nothing to show, so the viewer closes. This also applies when a
		// reload comes back empty.
		if(data == null || data.isClosed() || data.getCount() == 0){
			mAdapter.swapCursor(null);
			finish();
			return;
		}
		mAdapter.swapCursor(data);
		// Falls back to the current page when no row matches the starting file name, for example
		// on a reload after the viewed file is gone.
		int currentIndex = mPager.getCurrentItem();
		ArrayList<String> fileArray = new ArrayList<String>();
		if(data != null && !data.isClosed() && data.getCount() > 0){
			// Rows are matched by file name only. For example, "/a/b/photo.jpg" matches any row
			// whose path ends in "photo.jpg". If several rows share that name, the last one wins
			// because the loop never breaks.
			String currentName = new File(mCurrentPath).getName();
			data.moveToFirst();
			while(!data.isAfterLast()){
				MiFile file = new MiFile(data);
				String url = file.getThumbUrl();
				// Only rows without a thumbnail URL are queued for the thumbnail request.
				if(TextUtils.isEmpty(url)){
					fileArray.add(file.getFileId());
				}
				//获取当前位置
				if(TextUtils.equals(currentName, new File(file.getPath()).getName())){
					currentIndex = data.getPosition();
				}
				data.moveToNext();
			}
			//刷新缩略图
			if(mIsFirstTime){
				mIsFirstTime = false;
				if(!fileArray.isEmpty()){
					// The cast makes the String[] itself the varargs array, so its runtime type
					// stays String[]. The (String[]) cast in onServiceReady depends on that array
					// being passed through unchanged.
					callAfterReady(CALL_ID_THUMB, (Object[])fileArray.toArray(new String[0]));
				}
			}
			//定位ViewPager
			mPager.setCurrentItem(currentIndex, false);
		}
		if (currentIndex < 0){
			currentIndex = 0;
		}
		// For example, index 2 of 5 rows shows "3/5".
		initTitle(currentIndex);
	}
	

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Every button is ignored while a save or send is pending.
	 */
	public void onClick(View v) {
		if(mOperating){
			return;
		}
		int id = v.getId();
		switch (id) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.delete:
			showDialog(DIALOG_DELETE_CONFIRM);
			break;
		case R.id.save:
		case R.id.send:
			// The operation is marked busy and the pressed id is recorded before the download
			// activity starts; onActivityResult clears the flag.
			mOperating = true;
			mOperation = id;
			int index = mPager.getCurrentItem();
			Cursor cursor = mAdapter.getItemAtPosition(index);
			MiFile file = new MiFile(cursor);
			String path = file.getPath();
			Intent intent = OpenFileActivity.getOperationIntent(true, this, path);
			startActivityForResult(intent, REQUEST_DOWNLOAD_FILE);
			break;
		case R.id.page_index:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Always returns RESULT_OK with an empty Intent before closing.
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
	}

	protected void initTitle(int index) {
		String text = getTitle(index);
		if(mTitle != null) {
			mTitle.setText(text);
		}
	}

	/**
	 * Returns "0/0" when the adapter is empty; otherwise returns a 1-based position, for example
	 * index 0 of 3 gives "1/3".
	 */
	protected String getTitle(int index) {
		String text = "0/0";
		int count = mAdapter.getCount();
		if (count > 0) {
			text = (index + 1) + "/" + count;
		}
		return text;
	}

	/**
	 * When the bars are visible, the title slides up by its own height (-1) and the action bar
	 * slides down (+1). When they are hidden, both move from those offsets back to 0. The flag
	 * flips as soon as the animations are started, and the guard only takes effect once
	 * onAnimationStart has set mAnimationRunning.
	 */
	private void changeOperateVisibility() {
		if(!mAnimationRunning){
			Animation animationTitle;
			Animation animationAction;
			if(mOperationBarIsVisibile){
				animationTitle = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, -1f);
				animationAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 1f);
			}else{
				animationTitle = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
						Animation.RELATIVE_TO_SELF, 0f);
				animationAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
						Animation.RELATIVE_TO_SELF, 0f);
			}
			setAnimationProfiles(animationTitle);
			setAnimationProfiles(animationAction);
			mTitleBar.startAnimation(animationTitle);
			mActionBar.startAnimation(animationAction);
			mOperationBarIsVisibile = !mOperationBarIsVisibile;
		}
	}
	
	private void setAnimationProfiles(Animation animation){
		// Each slide takes 250 ms. setFillAfter keeps each bar at its end offset, because the
		// animation does not move the view's real layout position.
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setAnimationListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed (true) to toggle the bars; every other key goes to the default
		// handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			changeOperateVisibility();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		//动态切换背景
		Cursor cursor = mAdapter.getItemAtPosition(position);
		if(!mIsFirstTime && cursor != null){
			MiFile file = new MiFile(cursor);
			// Tracking the viewed file here lets a later reload in onLoadFinished land on the same
			// image.
			mCurrentPath = file.getPath();
			boolean isCurrentPng = isPngFile(file);
			boolean isNextPng = false;
			if(positionOffset > 0f){
				// Moves the cursor the adapter returned forward one row, to inspect the following
				// file.
				cursor.moveToNext();
				MiFile nextFile = new MiFile(cursor);
				isNextPng = isPngFile(nextFile);
			}
			if (mPageViewBg != null) {
				if (isCurrentPng && isNextPng) {
					mPageViewBg.setAlpha(255);
				} else if (isCurrentPng && !isNextPng) {
					mPageViewBg.setAlpha((int) (255 * (1 - positionOffset)));
				} else if (!isCurrentPng && isNextPng) {
					mPageViewBg.setAlpha((int) (255 * positionOffset));
				} else {
					mPageViewBg.setAlpha(0);
				}
			}
		}
	}
	
	private boolean isPngFile(MiFile file){
		boolean result = false;
		// The suffix check ignores case; a null file or an empty path counts as not PNG.
		if(file != null && !TextUtils.isEmpty(file.getPath()) && file.getPath().toLowerCase().endsWith(".png")){
			result = true;
		}
		return result;
	}

	@Override
	public void onPageSelected(int position) {
		initTitle(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		changeOperateVisibility();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DELETE_CONFIRM:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.operation_delete).setMessage(
					R.string.delete_file).setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The network is checked before the progress dialog opens; without a
							// network, only a toast is shown.
							if(!NetworkHelper.isNetworkAvailable(ImageSlideActivity.this)){
								showToast(R.string.no_network);
								return;
							}
							// The progress dialog opens before the service call, and doDelete's
							// callback or error path dismisses it.
							showDialog(DIALOG_PROGRESS);
							callAfterReady(CALL_ID_DELETE);
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.operation_deleting));
			pd.setIndeterminate(true);
			// The dialog cannot be cancelled, so it stays up until the delete reports back.
			pd.setCancelable(false);
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	@Override
	public void onServiceReady(ServiceManager serviceManager, int id,
			Object... args) {
		switch (id) {
		case CALL_ID_THUMB:
			// The cast works because onLoadFinished passes a real String[] as the varargs array.
			doGetThumb(serviceManager, (String[])args);
			break;
		case CALL_ID_DELETE:
			doDelete(serviceManager);
			// mOperating is cleared 500 ms after the delete request is sent, not when the delete
			// finishes.
			mPostHandler.sendEmptyMessageDelayed(MSG_DELETE, 500);
			break;

		default:
			break;
		}
	}
	
	private void sendFile(String path){
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(path)));
			// Shares the downloaded file as an image stream; if no app handles ACTION_SEND, the
			// exception is caught and nothing happens.
			sendIntent.setType("image/*");
			startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	/**
	 * Deletes the file shown on the current page, under mAccount.
	 */
	private void doDelete(ServiceManager serviceManager){
		IFileOperService service = serviceManager
				.getService(IFileOperService.class);
		int position = mPager.getCurrentItem();
		Cursor cursor = mAdapter.getItemAtPosition(position);
		MiFile file = new MiFile(cursor);
		
		try {
			service.delete(mAccount, file.getPath(), new ICallback.Stub() {
				
				@Override
				public void done(final Result result) throws RemoteException {
					// done arrives through the binder, so dialog and toast work is moved onto the
					// UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dismissDialog(DIALOG_PROGRESS);
							// A null error counts as success; any error object means the delete
							// failed.
							if(result.getError() == null){
								showToast(R.string.delete_success);
							}else{
								showToast(R.string.delete_failed);
							}
						}
					});
				}
			});
		} catch (Exception e) {
			// Any exception, such as a RemoteException, dismisses the progress dialog and reports
			// failure right away.
			Log.e(LOG_TAG, "deleteFailed", e);
			dismissDialog(DIALOG_PROGRESS);
			showToast(R.string.delete_failed);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void doGetThumb(ServiceManager serviceManager, String... fileIds) {
		IFileInfoService service = serviceManager.getService(IFileInfoService.class);
		try {
			service.getThumbnails(fileIds, true, new ICallback.Stub() {
				
				@Override
				public void done(Result result) throws RemoteException {
					HashMap<String, String> thumbMap = (HashMap<String, String>) result.getResult();
					if(thumbMap != null && !thumbMap.isEmpty()){
						mPostHandler.sendEmptyMessage(MSG_THUMB);
					}
				}
			});
		} catch (Exception e) {
			Log.e("ImageSlideAdapter", "get Thumbnail url error", e);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		mAnimationRunning = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		mAnimationRunning = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case REQUEST_DOWNLOAD_FILE:
			// The busy flag clears for any result code, so a cancelled download re-enables the
			// buttons.
			mOperating = false;
			if(resultCode == RESULT_OK){
				String downloadPath = data.getStringExtra("extra_dest_path");
				if(mOperation == R.id.save){
					// Save reports a path built from the store root's "Download" folder plus the
					// name PathUtil.parseName takes from the downloaded path, rather than the
					// downloaded path itself; send shares the downloaded file directly.
					File targetDir = new File(ConfigFactory.getConfig(this).getStoreRoot(), "Download");
					String targetPath = new File(targetDir, PathUtil.parseName(downloadPath)).getPath();
					Toast.makeText(this, getString(R.string.file_already_downlaoded, targetPath), Toast.LENGTH_LONG).show();
				} else{
					sendFile(downloadPath);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
