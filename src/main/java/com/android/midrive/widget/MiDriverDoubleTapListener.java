package com.android.midrive.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Taps on a PhotoViewAttacher's image: a double tap zooms to the medium scale at the tapped point,
 * or back to the minimum scale when already zoomed; a confirmed single tap goes to the attacher's
 * OnViewTapListener.
 */
public class MiDriverDoubleTapListener implements GestureDetector.OnDoubleTapListener {

    private final PhotoViewAttacher mAttacher;

    public MiDriverDoubleTapListener(PhotoViewAttacher attacher) {
        mAttacher = attacher;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        PhotoViewAttacher.OnViewTapListener listener = mAttacher.getOnViewTapListener();
        if (listener != null) {
            listener.onViewTap(mAttacher.getImageView(), e.getX(), e.getY());
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mAttacher.getScale() < mAttacher.getMediumScale()) {
            mAttacher.setScale(mAttacher.getMediumScale(), e.getX(), e.getY());
        } else {
            mAttacher.setScale(mAttacher.getMinimumScale(), e.getX(), e.getY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
