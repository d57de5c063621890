/*
 * Renders transfer tasks from a cursor as trans_item rows, reading each row into a TransItem.
 * bindView first resets the row, then picks status text, progress, operation icon and finish time
 * from the task's state, using a separate mapping for priority-immediate tasks. Each row's
 * operation button carries its TransItem as tag, and clicks on it are forwarded to the
 * ChangeTransItemStateListener set by the caller. getItemByPosition supplies TransItems to the
 * edit-mode callback through IEditableAdapter.
 */
package com.android.midrive.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.midrive.R;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.service.impl.TransportService;
import com.android.midrive.util.FileUtils;
import com.android.midrive.util.TimeUtils;

import miui.graphics.FileIconUtils;
import miui.text.util.MiuiFormatter;
import miui.widget.ProgressBar;

public class TransCursorAdapter extends CursorAdapter implements ITransDef, IEditableAdapter<TransItem> {
	
	/**
	 * Null until setChangeTransItemStateListener is called; while null, operation-button clicks
	 * are ignored.
	 */
	private ChangeTransItemStateListener mChangeTransItemListener;
	
	/**
	 * Set by enterCheckMode and cleared by exitCheckMode.
	 */
	private boolean mIsCheckedMode = false;
	
	private LayoutInflater mInflater;
	/**
	 * One listener shared by all rows. It reads the TransItem that bindView stores as the button's
	 * tag, so it always acts on the row's latest binding.
	 */
	private View.OnClickListener mItemOperationClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			TransItem trans = (TransItem) view.getTag();
			if (mChangeTransItemListener != null) {
				mChangeTransItemListener.changedTransItemClick(trans);
			}
		}
	};
	
	public TransCursorAdapter(Context context, Cursor c) {
		// false turns off automatic requery, so new data arrives only through cursors the caller
		// supplies.
		super(context, c, false);
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		
	}
	
	public void setChangeTransItemStateListener(ChangeTransItemStateListener listener) {
		this.mChangeTransItemListener = listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Each inflated row gets its own ViewHolder, whose constructor wires the operation button
		// once; bindView only rebinds data.
		View view = mInflater.inflate(R.layout.trans_item, null);
		ViewHolder holder = new ViewHolder(view);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// Rows are recycled, so the fields below are reset on every bind before the state-specific
		// helpers run.
		TransItem item = new TransItem(cursor);
		holder.mName.setText(item.getName());
		holder.mCheck.setVisibility(View.GONE);
		holder.mTime.setText("");
		holder.mTasktype.setImageResource(item.isUpload () ? R.drawable.image_task_item_upload : R.drawable.image_task_item_download);
		// By default progress shows only for running tasks; the priority branch below can also
		// show it for waiting and failed tasks.
		holder.mProgress.setVisibility(item.getState() == STATE_RUNNING ? View.VISIBLE : View.INVISIBLE);
		
		holder.mIcon.setImageResource(item.isFile() ? 
				FileIconUtils.getFileIconId(FileUtils.getFileExt(item.getName())) : R.drawable.file_icon_folder);
		
		// Folders show no size.
		holder.mSize.setText(item.isFile() ? MiuiFormatter.formatFileSize(mContext, item.getTotalSize()) : "");
		
		holder.mOper.setVisibility(View.VISIBLE);
		// The tag tells the shared click listener which task the button belongs to.
		holder.mOper.setTag(item);
		
		// With priority 0, states 0, 1 and 3 all render as running with a progress bar. State 2
		// shows the paused text and the continue button; state 4 hides the button and shows the
		// finish time.
		if (item.getInt("priority") == PRIORITY_IMMEDIATELY) {
			switch (item.getState()) {
			case STATE_WAITING:
			case STATE_RUNNING:
			case STATE_FAILED:
				holder.mProgress.setVisibility(View.VISIBLE);
				setRunningView(holder, item);
				break;
			case STATE_PAUSED:
				setPausedView(holder, item);
				break;
			case STATE_COMPLETED:
				holder.mOper.setVisibility(View.GONE);
				setSuccessView(holder, item);
				break;
			}
			return;
		} else {
			// Other priorities give each state its own view; a state not listed keeps the reset
			// values set above.
			switch (item.getState()) {
			case STATE_FAILED:
				setFailedView(holder, item);
				break;
			case STATE_PAUSED:
				setPausedView(holder, item);
				break;
			case STATE_WAITING:
				setWaitView(holder, item);
				break;
			case STATE_RUNNING:
				setRunningView(holder, item);
				break;
			case STATE_COMPLETED:
				holder.mOper.setVisibility(View.GONE);
				setSuccessView(holder, item);
				break;
			}
		}
	}
	
	/**
	 * Implemented by the screen that acts on a row's operation button; it receives the TransItem
	 * bound to that row.
	 */
	public interface ChangeTransItemStateListener {
		public void changedTransItemClick(TransItem trans);
	}

	@Override
	public void enterCheckMode() {
		mIsCheckedMode = true;
		
	}

	@Override
	public void exitCheckMode() {
		mIsCheckedMode = false;
		
	}

	@Override
	public TransItem getItemByPosition(int position) {
		// getItem moves the cursor to the position. A null cursor, or one not on a row, yields
		// null.
		TransItem item = null;
		Cursor cursor = (Cursor) getItem(position);
		if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
			item = new TransItem(cursor);
		}
		return item;
	}

	private void setWaitView(ViewHolder holder, TransItem item) {
		holder.mStatus.setText(getWaitMessage(item));
		// Tasks held for Wi-Fi show the continue icon, and any other wait shows the pause icon.
		if (item.getWait(mContext) == TransportService.Wait.wifi) {
			holder.mOper.setImageResource(R.drawable.selector_task_continue);
		} else {
			holder.mOper.setImageResource(R.drawable.selector_task_pause);
		}
	}
	
	private void setRunningView(ViewHolder holder, TransItem item) {
		// Percent example: 512 of 2048 bytes gives 25, and 1 of 3 rounds 33.33 to 33. A total of 0
		// or less leaves 0 and avoids dividing by zero.
		long curSize = item.getCurSize();
        long totalSize = item.getTotalSize();

        int percent = 0;
        if (totalSize > 0) {
            percent = Math.round(curSize * 100f / totalSize);
        }
        
        int resId =  item.isUpload() ? R.string.uploading : R.string.downloading;
        
        CharSequence message = mContext.getText(resId);
        holder.mStatus.setText(message + " " + percent + "%");
        holder.mProgress.setProgress(percent);
        // A running task offers pause.
        holder.mOper.setImageResource(R.drawable.selector_task_pause);
	}
	
	private void setPausedView(ViewHolder holder, TransItem item) {
		holder.mStatus.setText(mContext.getString(R.string.paused));
		// A paused task offers continue.
		holder.mOper.setImageResource(R.drawable.selector_task_continue);
	}
	
	private void setFailedView(ViewHolder holder, TransItem item) {
		holder.mStatus.setText(getFailedReason(item));
		// A failed task offers retry.
		holder.mOper.setImageResource(R.drawable.selector_task_retry);
	}
	
	private void setSuccessView(ViewHolder holder, TransItem item) {
		long time = item.getFinishTime();

        // A finish time of 0 or less leaves the time text empty.
        if (time > 0) {
            holder.mTime.setText(TimeUtils.formatDateString(mContext, time));
        }
	}
	
	/**
	 * Returns a string resource id. A null wait, or one not listed, falls back to the generic
	 * waiting text.
	 */
	private int getWaitMessage(TransItem item) {
		TransportService.Wait wait = item.getWait(mContext);

        int resId = R.string.waiting;
        if (wait != null) {
            switch (wait) {
            case wifi:
                resId = R.string.wait_wifi;
                break;
            case net:
                resId = R.string.wait_net;
                break;
            case sdcard_lose:
                resId = R.string.wait_sdcard;
                break;
            case sdcard_full:
                resId = R.string.sd_full;
                break;
            case space_full:
                resId = R.string.no_more_space;
                break;
            default:
                break;
            }
        }

        return resId;
	}
	
	private CharSequence getFailedReason(TransItem item) {
		CharSequence reason = null;

        long totalSize = item.getTotalSize();
        // The empty-file message takes its direction from getType; the other failure messages take
        // it from isUpload.
        boolean upload = item.getType() == TYPE_UPLOAD;
        
        // The stored error is converted to an int code, and that code picks the message.
        int errorCode = Integer.valueOf(item.getError());
        
        switch (errorCode) {
        case 11000:
        case 500003:
            // With a zero total size these two codes report an empty file; otherwise they use the
            // generic failure text.
            if (totalSize == 0) {
                CharSequence upMsg = mContext.getText(R.string.empty_file_upload);
                CharSequence downMsg = mContext.getText(R.string.empty_file_download);
                reason = upload ? upMsg : downMsg;
                break;
            }
            reason = item.isUpload() ? mContext.getText(R.string.upload_failed) :
                    mContext.getText(R.string.download_failed);
            break;
        case 403028:
            reason = mContext.getText(R.string.sd_full);
            break;
        case 403303:
        	reason = mContext.getText(R.string.sd_invalid);
        	break;
        case 10006:
            reason = mContext.getText(R.string.no_more_space);
            break;
        case 10005:
        	reason = mContext.getText(R.string.file_too_large);
        	break;
        // Any other code gets the generic upload or download failure text.
        default:
            reason = item.isUpload() ? mContext.getText(R.string.upload_failed) :
                    mContext.getText(R.string.download_failed);
            break;
        }

        return reason;
	}
	
	/**
	 * Looks up a row's views once per inflated row and attaches the shared operation listener to
	 * its button.
	 */
	private class ViewHolder {
		public ProgressBar mProgress;
		public ImageView mIcon;
		public TextView mName;
		public TextView mSize;
		public TextView mStatus;
		public TextView mTime;
		public ImageView mOper;
		public CheckBox mCheck;
		public ImageView mTasktype;
		public ViewHolder(View view) {
			mProgress = (ProgressBar) view.findViewById(R.id.progress);
			mIcon = (ImageView) view.findViewById(R.id.file_image);
			mName = (TextView) view.findViewById(R.id.file_name);
			mSize = (TextView) view.findViewById(R.id.file_size);
			mStatus = (TextView) view.findViewById(R.id.trans_status);
			mOper = (ImageView) view.findViewById(R.id.operate_btn);
			// The checkbox uses the platform checkbox id and is hidden on every bind.
			mCheck = (CheckBox) view.findViewById(android.R.id.checkbox);
			mTime = (TextView) view.findViewById(R.id.file_time);
			mTasktype = (ImageView) view.findViewById(R.id.file_tasktype_icon);
			mOper.setOnClickListener(mItemOperationClickListener);
		}
	}
	
}
