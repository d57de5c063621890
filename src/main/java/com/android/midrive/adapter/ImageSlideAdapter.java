/*
 * Pages through the rows of a file cursor as zoomable photos in a pager, one page per row.
 * instantiateItem inflates a page, attaches a ViewHolder twice (as the page's plain tag for
 * bindView and under image_slide_tag on the photo for onClick), then calls bindView. bindView
 * moves the shared cursor to the page's position and either starts loading the thumbnail URL or
 * shows a progress or error state. swapCursor re-resolves column indexes, and because
 * getItemPosition returns POSITION_NONE, every page is rebuilt after a change. findViewHolderById
 * searches only the pages attached to the last container seen.
 */
package com.android.midrive.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.midrive.R;
import com.android.midrive.model.FileIconHelper;
import com.android.midrive.widget.MiDriverDoubleTapListener;
import com.android.midrive.widget.PhotoView;
import com.android.midrive.widget.PhotoViewAttacher;

import miui.view.PagerAdapter;

public class ImageSlideAdapter extends PagerAdapter implements View.OnClickListener {
    
    private final LayoutInflater mInflater;
    private final Context mContext;
    private Cursor mCursor;
    
    /**
     * Column positions set by initIndexs. mSizeIndex and mThumbIndex are -1 when the cursor lacks
     * that column, while the other columns throw when missing.
     */
    private int mPathIndex;

    private int mIdIndex;
    private int mSha1Index;
    private int mSizeIndex;
    private int mThumbIndex;
    
    /**
     * Container from the latest instantiateItem call; findViewHolderById scans its children, so it
     * is null until the first page is built.
     */
    private ViewGroup mParentGroup;
    
    private String mAccount;
    /**
     * Receives taps on the photo; while null, onClick returns without doing anything.
     */
    private AdapterView.OnItemClickListener mItemClickListener;
    
    /**
     * Column indexes are resolved here for the given cursor and again in swapCursor.
     */
    public ImageSlideAdapter(Context context, Cursor cursor, String account, AdapterView.OnItemClickListener itemClickListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mCursor = cursor;
        initIndexs();
        
        this.mAccount = account;
        this.mItemClickListener = itemClickListener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        mParentGroup = container;
        // Inflating with a null root leaves layout params unset; the MATCH_PARENT params built
        // below are applied when the page is added to the container.
        final View view = mInflater.inflate(com.android.midrive.R.layout.imageslide_item, null);
        view.setOnClickListener(this);
        final ViewHolder holder = new ViewHolder();
        holder.position = position;
        holder.mProgressBar = (ProgressBar) view.findViewById(R.id.slidegallery_progressbar);
        holder.mScaleImageView = (PhotoView) view.findViewById(R.id.scaleimageview);
        holder.mErrorView = (TextView) view.findViewById(R.id.slidegallery_error);
        holder.mErrorView.setVisibility(View.GONE);
        
        holder.mScaleImageView.setOnClickListener(this);
        MiDriverDoubleTapListener doubleTapListener = new MiDriverDoubleTapListener(holder.mScaleImageView.getPhotoViewAttacher());
        holder.mScaleImageView.setOnDoubleTapListener(doubleTapListener);
        holder.mScaleImageView.setMediumScale(2.0f);
        // A single tap on the photo is handled like a click on the page
        holder.mScaleImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				ImageSlideAdapter.this.onClick(view);
			}
			
		});
        
        // onClick looks the holder up under this key, so only views tagged this way produce item
        // clicks.
        holder.mScaleImageView.setTag(R.id.image_slide_tag, holder);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // bindView reads the holder from this plain, unkeyed tag.
        view.setTag(holder);
        
        // Binding before addView means the page already has its first visibility state when it
        // enters the container.
        bindView(view, position);
        container.addView(view, params);
        return view;
    }
    
    public void bindView(View view, int position) {
        // The cursor is shared by all pages, so both columns must be read here before any other
        // call moves it.
        final Cursor cursor = this.getItemAtPosition(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        
        holder.path = cursor.getString(mPathIndex);
        holder.fileId = cursor.getString(mIdIndex);
        
        // A cursor without a thumb_url column has mThumbIndex -1 and is handled like an empty URL.
        String url = mThumbIndex < 0 ? null : cursor.getString(mThumbIndex);
        if (TextUtils.isEmpty(url)) {
            
            // Without a URL, the first bind of a holder shows the progress bar and every later
            // bind shows the error text; a page bound twice with no thumbnail first spins, then
            // reports the error.
            holder.mErrorView.setVisibility(holder.firstTime ? View.GONE : View.VISIBLE);
            holder.mProgressBar.setVisibility(holder.firstTime ? View.VISIBLE : View.GONE);
            holder.mScaleImageView.setVisibility(View.GONE);
            holder.firstTime = false;
        } else {
            holder.mErrorView.setVisibility(View.GONE);
            holder.mProgressBar.setVisibility(View.VISIBLE);
            holder.mScaleImageView.setVisibility(View.VISIBLE);
            setImageThumb(url, holder.mScaleImageView, holder.mProgressBar);
        }
    }
    
    /**
     * Per-page state. firstTime starts true for each new holder, and fileId and path are copied
     * from the cursor so a page can still be matched after the cursor moves on.
     */
    class ViewHolder {
        public TextView mErrorView;
        boolean firstTime = true;
        int position;
        public PhotoView mScaleImageView;
        public ProgressBar mProgressBar;
        public String fileId;
        public String path;
    }
    
    /**
     * Returns the first attached page whose fileId equals the argument (TextUtils.equals also
     * matches two nulls), or null before any page exists or when none matches. Only pages now in
     * the container are searched, not every cursor row.
     */
    public ImageSlideAdapter.ViewHolder findViewHolderById(String fileId) {
        if (mParentGroup != null) {
            int count = mParentGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = mParentGroup.getChildAt(i);
                if (view.getTag() != null) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (android.text.TextUtils.equals(holder.fileId, fileId)) {
                        return holder;
                    }
                }
            }
        }
        return null;
    }
    
    private void setImageThumb(final String url, final ImageView view,
            final View loadingView) {
        // An empty URL or a missing view loads nothing.
        if (TextUtils.isEmpty(url) || view == null) {
            return;
        }
        
        FileIconHelper.setPicture(mContext, url, view, loadingView);
    }
    
    /**
     * Passing the current reference does nothing. Otherwise the reference is replaced without
     * closing the previous cursor, indexes are re-resolved and the pager is notified.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor != this.mCursor) {
            this.mCursor = cursor;
            initIndexs();
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getItemPosition(Object object) {
        // always recreate pages after a data change
        return POSITION_NONE;
    }
    
    public boolean hasActionMenu(int position) {
        return false;
    }
    
    private void initIndexs() {
        // With a null cursor the earlier index values, or 0 at first, are kept.
        if (this.mCursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException when file_id, path or sha1 is
            // missing; size and thumb_url use getColumnIndex and become -1 instead.
            this.mIdIndex = this.mCursor.getColumnIndexOrThrow("file_id");
            this.mPathIndex = this.mCursor.getColumnIndexOrThrow("path");
            this.mSha1Index = this.mCursor.getColumnIndexOrThrow("sha1");
            this.mSizeIndex = this.mCursor.getColumnIndex("size");
            this.mThumbIndex = this.mCursor.getColumnIndex("thumb_url");
        }
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the view that instantiateItem returned.
        container.removeView((View) object);
    }
    
    @Override
    public int getCount() {
        // A null or closed cursor reports zero pages, so the pager never reads from it.
        int count = 0;
        if (this.mCursor != null && !this.mCursor.isClosed()) {
            count = this.mCursor.getCount();
        }
        return count;
    }
    
    /**
     * Positions the single shared cursor and returns it, or null when there is none; what it
     * returns is only valid until the next move.
     */
    public Cursor getItemAtPosition(int position) {
        if (null != this.mCursor) {
            this.mCursor.moveToPosition(position);
        }
        return this.mCursor;
    }

    @Override
    public void onClick(View v) {
    	// The parent argument is null, and the page position is passed as both position and id.
    	ViewHolder holder = (ViewHolder) v.getTag(R.id.image_slide_tag);
        if (mItemClickListener == null || holder == null) {
            return;
        }
        mItemClickListener.onItemClick(null, v, holder.position, holder.position);            
    }
}
