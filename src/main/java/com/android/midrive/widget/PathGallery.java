package com.android.midrive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal bar that shows a "/"-separated path as one clickable item per segment. A click hands
 * the path up to and including that segment to the listener, e.g. "Root/docs" for the "docs" item
 * of "Root/docs/a".
 */
public class PathGallery extends HorizontalScrollView {

    private static final String SEPARATOR = " > ";

    private final LinearLayout mContainer;
    private IPathItemClickListener mPathItemClickListener;

    public interface IPathItemClickListener {
        /**
         * @param path the shown path cut after the clicked segment, without a trailing "/"
         */
        boolean onPathItemClickListener(String path);
    }

    public PathGallery(Context context) {
        this(context, null);
    }

    public PathGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PathGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        mContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(mContainer, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
    }

    public void setPathItemClickListener(IPathItemClickListener listener) {
        mPathItemClickListener = listener;
    }

    /**
     * Rebuilds the items from path. Empty segments (a trailing "/") get no item.
     */
    public void setPath(String path) {
        mContainer.removeAllViews();
        if (path != null) {
            int start = 0;
            while (start < path.length()) {
                int end = path.indexOf('/', start);
                if (end == -1) {
                    end = path.length();
                }
                if (end > start) {
                    addPathItem(path.substring(start, end), path.substring(0, end));
                }
                start = end + 1;
            }
        }
        // The last segment, the current folder, is scrolled into view.
        post(new Runnable() {

            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        });
    }

    private void addPathItem(String name, final String itemPath) {
        if (mContainer.getChildCount() > 0) {
            TextView separator = new TextView(getContext());
            separator.setText(SEPARATOR);
            mContainer.addView(separator);
        }
        TextView item = new TextView(getContext());
        item.setText(name);
        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPathItemClickListener != null) {
                    mPathItemClickListener.onPathItemClickListener(itemPath);
                }
            }
        });
        mContainer.addView(item);
    }
}
