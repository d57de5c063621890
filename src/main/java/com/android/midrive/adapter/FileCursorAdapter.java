/*
 * Binds drive-file cursor rows to list items and marks each file by whether a local copy exists
 * and matches the remote one. swapCursor resolves the column indexes and clears the per-path state
 * cache before the base adapter takes the cursor. For a file with no cached state, bindView
 * requests it through ServiceCaller, and onServiceReady asks the local index service for the local
 * SHA-1. The result is cached on the constructing thread and pushed to the view that shows that
 * path. Check mode only flips a flag and notifies the edit-mode listener.
 */
package com.android.midrive.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.midrive.R;
import com.android.midrive.ServiceCallback;
import com.android.midrive.api.ServiceCaller;
import com.android.midrive.model.FileIconHelper;
import com.android.midrive.model.FileInfo;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.service.ServiceManager;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.ILocalIndexService;
import com.android.midrive.service.aidl.Result;
import com.android.midrive.util.FileUtils;
import com.android.midrive.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import miui.text.util.MiuiFormatter;

public class FileCursorAdapter extends CursorAdapter implements
		IEditableAdapter<FileInfo>, ServiceCallback.Callbackable {
	private static final String LOG_TAG = FileCursorAdapter.class
			.getSimpleName();

	/**
	 * State codes stored in mExistState and mapped to icons by updateFileState.
	 */
	private static final int STATE_NOT_EXIST = 0;
	private static final int STATE_UNMODIFIED = 1;
	private static final int STATE_MODIFIED = 2;

	/**
	 * Per-path state results. A missing key means no result has arrived yet. The map is cleared on
	 * every non-null cursor swap.
	 */
	private HashMap<String, Integer> mExistState = new HashMap<String, Integer>();
	private ArrayList<String> mPictureTypeExt;
	private LayoutInflater mInflater;
	private Context mContext;
	private String mAccount;
	private int mIconSize;
	/**
	 * Every row view ever inflated, searched by onStateLoaded. It only grows, one entry per
	 * newView call.
	 */
	private final HashSet<View> mViews;
	private Handler mUpdateHandler;

	private boolean mIsScrolling;

	/**
	 * A null cursor leaves the old indexes and cache untouched. getColumnIndexOrThrow throws
	 * IllegalArgumentException if any named column is absent.
	 */
	private void init(Cursor cursor) {
		if (cursor != null) {
			mExistState.clear();
			INDEX_FILE_TYPE = cursor.getColumnIndexOrThrow("type");
			INDEX_FILE_SIZE = cursor.getColumnIndexOrThrow("size");
			INDEX_MODIFIED_DATE = cursor.getColumnIndexOrThrow("modify_time");
			INDEX_FILE_PATH = cursor.getColumnIndexOrThrow("path");
			INDEX_FILE_SHA1 = cursor.getColumnIndexOrThrow("sha1");
			INDEX_FILE_NAME = cursor.getColumnIndexOrThrow("name");
			INDEX_THUMB_URL = cursor.getColumnIndexOrThrow("thumb_url");
		}
	}

	public FileCursorAdapter(Context context, String account) {
		// Starts with no cursor and without auto-requery. Data arrives later through swapCursor.
		super(context, null, false);
		mViews = new HashSet<View>();

		mInflater = LayoutInflater.from(context);
		mContext = context;
		mAccount = account;
		// Bound to the constructing thread's looper. Callback results are posted here.
		mUpdateHandler = new Handler();
		// Compared against the lower-cased extension in setupFileListItemInfo.
		String types = "png,jpg,bmp,jpeg,gif,jpe";
		String[] pictureTypes = types.split(",");
		mPictureTypeExt = new ArrayList<String>(Arrays.asList(pictureTypes));
		mIconSize = mContext.getResources().getDimensionPixelSize(
				R.dimen.file_icon_width);
	}

	private OnEditModeListener mEditModeListener;

	public interface OnEditModeListener {
		public void onEditModeChange(boolean editMode);
	}

	public void setEditModeListener(OnEditModeListener listener) {
		mEditModeListener = listener;
	}

	public class ViewHolder {
		public Rect mPaddingRect;
		public Drawable mBackground;

		public CheckBox mCheckBox;
		public ImageView mFileIcon;
		public TextView mFileName;
		public TextView mFileSize;
		public TextView mFileModifiedTime;
		public ImageView mFileState;
		public ImageView mIcoGoList;
		public int mPosition;
		public String mPath;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void enterCheckMode() {
		mIsCheckMode = true;
		if (mEditModeListener != null)
			mEditModeListener.onEditModeChange(true);

	}

	@Override
	public void exitCheckMode() {
		mIsCheckMode = false;
		if (mEditModeListener != null)
			mEditModeListener.onEditModeChange(false);

	}

	private boolean mIsCheckMode = false;
	private int INDEX_FILE_TYPE;
	private int INDEX_FILE_SIZE;
	private int INDEX_MODIFIED_DATE;
	private int INDEX_FILE_PATH;
	private int INDEX_FILE_SHA1;
	private int INDEX_FILE_NAME;
	private int INDEX_THUMB_URL;

	@Override
	public FileInfo getItemByPosition(int position) {
		FileInfo fileInfo = null;
		// CursorAdapter.getItem moves the shared cursor to the position and returns it. It returns
		// null when no valid data is held.
		Cursor cursor = (Cursor) getItem(position);
		if (cursor != null) {
			if (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
				fileInfo = convertToFileInfo(cursor);
			}
		}
		return fileInfo;
	}

	/**
	 * The returned object is never null. If a read throws, the exception is logged and the fields
	 * filled so far are kept.
	 */
	private FileInfo convertToFileInfo(Cursor cursor) {
		FileInfo info = null;
		try {
			info = new FileInfo();
			info.filePath = cursor.getString(INDEX_FILE_PATH);
			info.fileName = cursor.getString(INDEX_FILE_NAME);
			info.sha1 = cursor.getString(INDEX_FILE_SHA1);
			info.fileSize = cursor.getLong(INDEX_FILE_SIZE);
			// type 0 marks a folder
			info.isDirectory = cursor.getInt(INDEX_FILE_TYPE) == IFileDef.TYPE_FOLDER;
			info.modifyTime = cursor.getLong(INDEX_MODIFIED_DATE);
			info.fileType = FileInfo.FILE_IN_MI_DRIVE;
		} catch (Exception e) {
			Log.d(LOG_TAG, "convertToFileInfo exception:" + e);
		}
		return info;
	}

	/**
	 * When scrolling ends, rows are rebound, so they now issue the state queries that were skipped
	 * while scrolling.
	 */
	public void setScrollState(boolean isScrolling) {
		mIsScrolling = isScrolling;
		if (!mIsScrolling)
			notifyDataSetChanged();
	}

	private void setupFileListItemInfo(ViewHolder viewHolder, Cursor cursor,
			Context context) {
		String path = cursor.getString(INDEX_FILE_PATH);
		String fileName = cursor.getString(INDEX_FILE_NAME);
		String remoteSha1 = cursor.getString(INDEX_FILE_SHA1);
		String thumbUrl = cursor.getString(INDEX_THUMB_URL);
		long fileSize = cursor.getLong(INDEX_FILE_SIZE);
		boolean isDirectory = cursor.getInt(INDEX_FILE_TYPE) == IFileDef.TYPE_FOLDER;
		long modifiedTime = cursor.getLong(INDEX_MODIFIED_DATE);

		viewHolder.mFileName.setText(fileName);
		viewHolder.mFileModifiedTime.setText(TimeUtils.formatDateString(
				mContext, modifiedTime));
		if (isDirectory) {
			viewHolder.mFileSize.setVisibility(View.GONE);
			viewHolder.mFileState.setVisibility(View.GONE);
			FileIconHelper.setIcon(mContext, true, path, viewHolder.mFileIcon);
		} else {
			viewHolder.mFileSize.setVisibility(View.VISIBLE);
			viewHolder.mFileSize.setText(MiuiFormatter.formatFileSize(mContext,
					fileSize));

			// A picture with a thumbnail URL shows the thumbnail. Any other file, or a picture
			// without a URL, shows the generic icon for its type.
			boolean updatePictureIcon = true;
			String ext = FileUtils.getFileExt(path).toLowerCase();
			if (mPictureTypeExt.contains(ext)) {
				boolean imageSetted = setupPictureThumb(viewHolder, thumbUrl);
				if (imageSetted) {
					updatePictureIcon = false;
				}
			}

			if (updatePictureIcon) {
				FileIconHelper
						.setIcon(mContext, false, path, viewHolder.mFileIcon);
			}

			// A cached state is shown directly. Otherwise a query goes out unless the list is
			// scrolling, and the state icon stays hidden until a result arrives.
			Integer state = mExistState.get(path);
			if (state != null) {
				updateFileState(viewHolder.mFileState, state);
			} else {
				if (!mIsScrolling)
					ServiceCaller.call(this, 0, path, remoteSha1);

				viewHolder.mFileState.setVisibility(View.GONE);
			}
		}

		// The navigation arrow appears only for folders, and only outside check mode.
		if (isDirectory) {
			viewHolder.mIcoGoList.setVisibility(mIsCheckMode ? View.GONE
					: View.VISIBLE);
		} else {
			viewHolder.mIcoGoList.setVisibility(View.GONE);
		}
	}

	/**
	 * set Thumbnail for item
	 */
	private boolean setupPictureThumb(ViewHolder itemView, String thumbUrl) {
		boolean imageSetted = false;
		// Returns true only when a thumbnail URL is present, so the caller knows whether it still
		// has to set an icon.
		if (!TextUtils.isEmpty(thumbUrl) && itemView != null) {
			FileIconHelper.setThumbnail(mContext, thumbUrl,
					miui.R.drawable.file_icon_picture, itemView.mFileIcon);
			imageSetted = true;
		}
		return imageSetted;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.file_browser_item, parent, false);
		ViewHolder holder = new ViewHolder();
		// The inflated background and padding are captured once here and restored on every bind,
		// so each reused view starts from its inflated look.
		holder.mBackground = view.getBackground();
		holder.mPaddingRect = new Rect(view.getPaddingLeft(), view
				.getPaddingTop(), view.getPaddingRight(), view
				.getPaddingBottom());
		holder.mCheckBox = (CheckBox) view
				.findViewById(android.R.id.checkbox);
		holder.mFileIcon = (ImageView) view.findViewById(R.id.file_image);
		holder.mIcoGoList = (ImageView) view.findViewById(R.id.ico_go_list);
		// Forces the icon to a square of the configured dimension.
		holder.mFileIcon.getLayoutParams().height = mIconSize;
		holder.mFileIcon.getLayoutParams().width = mIconSize;
		holder.mFileModifiedTime = (TextView) view
				.findViewById(R.id.modified_time);
		holder.mFileName = (TextView) view.findViewById(R.id.file_name);
		holder.mFileSize = (TextView) view.findViewById(R.id.file_size);
		holder.mFileState = (ImageView) view
				.findViewById(R.id.file_state_icon);
		view.setTag(holder);
		mViews.add(view);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.mPosition = position;
		// The path lets onStateLoaded find the view that is currently showing this file, since row
		// views are reused for other rows.
		holder.mPath = cursor.getString(INDEX_FILE_PATH);
		view.setBackground(holder.mBackground);
		Rect padding = holder.mPaddingRect;
		view.setPadding(padding.left, padding.top, padding.right, padding.bottom);

		setupFileListItemInfo(holder, cursor, context);
		// The checkbox is hidden on every bind.
		holder.mCheckBox.setVisibility(View.GONE);
	}

	/**
	 * Only the first view whose path matches is updated. If that row has scrolled away, nothing
	 * matches, and the cached state is applied on its next bind.
	 */
	private void onStateLoaded(String path) {
		if (mExistState.containsKey(path)) {
			int state = mExistState.get(path);
			for (View view : mViews) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder != null && TextUtils.equals(holder.mPath, path)) {
					updateFileState(holder.mFileState, state);
					break;
				}
			}
		}
	}

	/**
	 * Any unknown code hides the icon, just as STATE_NOT_EXIST does.
	 */
	private void updateFileState(ImageView imageView, int state) {
		switch (state) {
		case STATE_UNMODIFIED:
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.image_icon_down);
			break;

		case STATE_MODIFIED:
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.image_icon_modified);
			break;

		case STATE_NOT_EXIST:
		default:
			imageView.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {

		// Indexes are resolved before the base class swaps the cursor and notifies, so rebinding
		// reads the new cursor's columns.
		init(cursor);
		return super.swapCursor(cursor);
	}

	@Override
	public void onServiceReady(ServiceManager mgr, int id, Object... args) {
		ILocalIndexService serv = mgr.getService(ILocalIndexService.class);
		try {
			// The arguments arrive in this order: the path first, then the remote SHA-1.
			final String path = (String) args[0];
			final String remoteSha1 = (String) args[1];

			serv.getSha1(mAccount, path, new ICallback.Stub() {

				@Override
				public void done(Result result) throws RemoteException {
					String lastLocalSha1 = (String) result.getResult();
					// An empty local SHA-1 gives NOT_EXIST. A non-empty one that differs from the
					// remote gives MODIFIED, and an equal one gives UNMODIFIED.
					int existState = STATE_NOT_EXIST;
					if (!TextUtils.isEmpty(lastLocalSha1)) {
						if (!TextUtils.equals(remoteSha1, lastLocalSha1)) {
							existState = STATE_MODIFIED;
						} else {
							existState = STATE_UNMODIFIED;
						}
					}
					final int state = existState;
					// The cache write and the view update are posted to the handler of the
					// adapter's constructing thread, because the callback may arrive on another
					// thread.
					mUpdateHandler.post(new Runnable() {
						@Override
						public void run() {
							mExistState.put(path, state);
							onStateLoaded(path);
						}
					});
				}
			});
		} catch (Exception e) {
			// A failed cast or remote call is only logged. Nothing is cached, so the row queries
			// again on its next bind.
			Log.e(LOG_TAG, "get local sha1 error", e);
		}
	}
}
