/*
 * Keeps its state in three matrices: the base matrix fits the drawable, the supplementary matrix
 * holds zoom and pan, and the draw matrix is their product. onTouch feeds every event to the scale
 * and gesture detectors, whose callbacks change only the supplementary matrix. Every change then
 * goes through checkAndDisplayMatrix, which clamps the image to the view, records in mScrollEdge
 * which horizontal edges it reached and sets the result on the view. onDrag reads mScrollEdge to
 * decide when the parent may take the touch back.
 */
package com.android.midrive.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Scales and pans the image of an ImageView through its image matrix. The base matrix fits the
 * drawable into the view; pinch and double tap scale on top of it and a drag pans the zoomed
 * image. Taps go to the double-tap listener (MiDriverDoubleTapListener unless replaced), which
 * hands single taps to the OnViewTapListener. While the image fits the width, or a drag reaches
 * its left or right edge, the drag is left to the parent, e.g. a ViewPager turning the page.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    /**
     * Pinch zoom is clamped between the minimum and maximum scale, both measured on the
     * supplementary matrix.
     */
    private static final float DEFAULT_MIN_SCALE = 1.0f;
    private static final float DEFAULT_MEDIUM_SCALE = 1.75f;
    private static final float DEFAULT_MAX_SCALE = 3.0f;

    /**
     * Written by checkBounds after every matrix change and read by onDrag.
     */
    private static final int EDGE_NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int EDGE_BOTH = 2;

    private final ImageView mImageView;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    /**
     * The draw matrix is scratch space, rebuilt from the other two on each getDrawMatrix call.
     */
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];

    private float mMinScale = DEFAULT_MIN_SCALE;
    private float mMediumScale = DEFAULT_MEDIUM_SCALE;
    private float mMaxScale = DEFAULT_MAX_SCALE;
    /**
     * Starts at EDGE_BOTH, so a drag before any bounds check hands the touch back to the parent.
     */
    private int mScrollEdge = EDGE_BOTH;

    private OnViewTapListener mViewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // MATRIX is the only scale type under which ImageView draws with the matrix given to
        // setImageMatrix.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // A view holds one touch listener, so a later setOnTouchListener on the view would cut the
        // attacher off from touches.
        mImageView.setOnTouchListener(this);
        mImageView.addOnLayoutChangeListener(this);

        Context context = imageView.getContext();
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
                        // GestureDetector reports the previous position minus the current one, so
                        // the sign is flipped; a finger moving 10 px right gives distanceX -10 and
                        // dx +10.
                        onDrag(-distanceX, -distanceY);
                        return true;
                    }
                });
        mGestureDetector.setOnDoubleTapListener(new MiDriverDoubleTapListener(this));
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The factor is the change since the last event; returning true makes the
                        // next factor start from this one, so the factors multiply.
                        onScaleBy(detector.getScaleFactor(), detector.getFocusX(),
                                detector.getFocusY());
                        return true;
                    }
                });
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mGestureDetector.setOnDoubleTapListener(listener);
    }

    public OnViewTapListener getOnViewTapListener() {
        return mViewTapListener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    public float getMinimumScale() {
        return mMinScale;
    }

    public float getMediumScale() {
        return mMediumScale;
    }

    public void setMediumScale(float mediumScale) {
        mMediumScale = mediumScale;
    }

    /**
     * The zoom on top of the fitted image, 1.0 when not zoomed.
     */
    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        // MSCALE_X is the zoom because the supplementary matrix only ever gets uniform scales and
        // translations.
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * Sets the zoom around the focal point given in view coordinates.
     */
    public void setScale(float scale, float focalX, float focalY) {
        // Replaces the whole supplementary matrix, dropping any pan, and uses the value as given
        // without the min/max clamp that a pinch gets.
        mSuppMatrix.setScale(scale, scale, focalX, focalY);
        checkAndDisplayMatrix();
    }

    /**
     * Fits a new drawable or a resized view again and drops the zoom.
     */
    public void update() {
        // Reset first, so a missing drawable or an unmeasured view leaves the identity matrix.
        mBaseMatrix.reset();
        Drawable d = mImageView.getDrawable();
        int viewWidth = getImageViewWidth();
        int viewHeight = getImageViewHeight();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            // CENTER keeps the aspect ratio: a 2000x1000 drawable in a 1000x1000 view gets scale
            // 0.5 and is moved down by 250 to sit centered.
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // With no drawable, false lets the touches reach the view's other handlers.
        if (mImageView.getDrawable() == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Taken from the parent until a drag shows that the image cannot move that way.
            requestParentDisallowIntercept(true);
        }
        // Both detectors see every event; onDrag checks isInProgress so that a pinch does not pan
        // as well.
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        // Consuming every event keeps the view's own onTouchEvent and click handling from running
        // while a drawable is set.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        // Only a change in size refits; a move at the same size keeps the zoom and pan.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    private void onDrag(float dx, float dy) {
        if (mScaleDetector.isInProgress()) {
            return;
        }
        mSuppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
        // Runs after checkBounds has clamped this drag. At EDGE_LEFT a finger moving right (dx =
        // 5) releases the parent, while dx = -5 keeps the touch, and the reverse holds at
        // EDGE_RIGHT.
        if (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
                || (mScrollEdge == EDGE_RIGHT && dx <= -1f)) {
            requestParentDisallowIntercept(false);
        }
    }

    private void onScaleBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // At scale 2.5 with factor 1.5 the target is min(3.0, 3.75) = 3.0, so postScale gets 1.2
        // and the zoom stops at the maximum.
        float target = Math.max(mMinScale, Math.min(mMaxScale, scale * factor));
        mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        checkAndDisplayMatrix();
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = mImageView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void checkAndDisplayMatrix() {
        // Bounds are fixed before the matrix is shown, so no frame draws the image out of place.
        checkBounds();
        mImageView.setImageMatrix(getDrawMatrix());
    }

    private Matrix getDrawMatrix() {
        // Base first, then supplementary, so zoom and pan act in view coordinates on the already
        // fitted image.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * Centers an image smaller than the view and keeps a larger one covering it, then records
     * which horizontal edges the image has reached.
     */
    private void checkBounds() {
        Drawable d = mImageView.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            mScrollEdge = EDGE_BOTH;
            return;
        }
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Gives the image's rectangle in content coordinates, with the padding left out, which
        // matches getImageViewWidth and getImageViewHeight.
        getDrawMatrix().mapRect(mDisplayRect);
        RectF rect = mDisplayRect;
        int viewWidth = getImageViewWidth();
        int viewHeight = getImageViewHeight();

        float deltaY = 0;
        if (rect.height() <= viewHeight) {
            // A 500-high image with its top at 100 in an 800-high view gets (800 - 500) / 2 - 100
            // = 50 and ends up centered with its top at 150.
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            // A taller image may leave no gap: a top at 30 gives deltaY = -30.
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        float deltaX = 0;
        if (rect.width() <= viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            mScrollEdge = EDGE_BOTH;
        } else if (rect.left >= 0) {
            deltaX = -rect.left;
            mScrollEdge = EDGE_LEFT;
        } else if (rect.right <= viewWidth) {
            deltaX = viewWidth - rect.right;
            mScrollEdge = EDGE_RIGHT;
        } else {
            // Neither edge is reached, so the image can pan either way and onDrag keeps the touch.
            mScrollEdge = EDGE_NONE;
        }
        // The correction goes into the supplementary matrix itself, so the next drag or scale
        // starts from the corrected position.
        mSuppMatrix.postTranslate(deltaX, deltaY);
    }

    private int getImageViewWidth() {
        // Zero or negative before layout; update then skips the fit.
        return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
    }

    private int getImageViewHeight() {
        return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
    }
}
