/*
 * An ImageView that hands all zoom and pan handling to one PhotoViewAttacher made in its
 * constructor. The listener and scale setters only pass their arguments on, and a new drawable
 * makes the attacher fit the image again.
 */
package com.android.midrive.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture can be zoomed and panned; a PhotoViewAttacher does the work.
 */
public class PhotoView extends ImageView {

    /**
     * Set once by the three-argument constructor, which the other two reach through this(...);
     * after construction every method may rely on it.
     */
    private PhotoViewAttacher mAttacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAttacher = new PhotoViewAttacher(this);
    }

    public PhotoViewAttacher getPhotoViewAttacher() {
        return mAttacher;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mAttacher.setOnDoubleTapListener(listener);
    }

    public void setMediumScale(float mediumScale) {
        mAttacher.setMediumScale(mediumScale);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        mAttacher.setOnViewTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before the attacher exists.
        if (mAttacher != null) {
            // Rebuilds the fit and resets the zoom, so a new picture always starts unzoomed.
            mAttacher.update();
        }
    }
}
