package com.android.midrive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.midrive.R;

/**
 * Bar that shows a "/"-separated path, built from R.layout.path_gallery: the first segment, the
 * root, as its first_path item, each later segment as a R.layout.path_gallery_item row in the
 * scrolling scroll_container. A click hands the path up to and including that segment to the
 * listener, e.g. "Root/docs" for the "docs" item of "Root/docs/a", and "Root" for the first item.
 */
public class PathGallery extends LinearLayout {

    private final TextView mFirstPath;
    private final HorizontalScrollView mScrollView;
    private final LinearLayout mContainer;
    private IPathItemClickListener mPathItemClickListener;

    public interface IPathItemClickListener {
        /**
         * @param path the shown path cut after the clicked segment, without a trailing "/"
         */
        boolean onPathItemClick(String path);
    }

    public PathGallery(Context context) {
        this(context, null);
    }

    public PathGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.path_gallery, this, true);
        mFirstPath = (TextView) findViewById(R.id.first_path);
        mScrollView = (HorizontalScrollView) findViewById(R.id.path_scroll_view);
        mContainer = (LinearLayout) findViewById(R.id.scroll_container);
    }

    public void setPathItemClickListener(IPathItemClickListener listener) {
        mPathItemClickListener = listener;
    }

    /**
     * Rebuilds the items from path. Empty segments (a trailing "/") get no item.
     */
    public void setPath(String path) {
        mContainer.removeAllViews();
        boolean first = true;
        if (path != null) {
            int start = 0;
            while (start < path.length()) {
                int end = path.indexOf('/', start);
                if (end == -1) {
                    end = path.length();
                }
                if (end > start) {
                    TextView item = first ? mFirstPath : (TextView) LayoutInflater
                            .from(getContext()).inflate(R.layout.path_gallery_item, mContainer,
                                    false);
                    setPathItem(item, path.substring(start, end), path.substring(0, end));
                    if (!first) {
                        mContainer.addView(item);
                    }
                    first = false;
                }
                start = end + 1;
            }
        }
        // The last segment, the current folder, is scrolled into view.
        post(new Runnable() {

            @Override
            public void run() {
                mScrollView.fullScroll(FOCUS_RIGHT);
            }
        });
    }

    private void setPathItem(TextView item, String name, final String itemPath) {
        item.setText(name);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPathItemClickListener != null) {
                    mPathItemClickListener.onPathItemClick(itemPath);
                }
            }
        });
    }
}
