/*
 * Chooses and loads list icons, thumbnails and full pictures into image views through Glide, and
 * pauses or resumes Glide requests for a context. Folder rows get a fixed folder drawable, and
 * other rows get an icon looked up from the file extension. Thumbnails are cropped to fill the
 * view behind a caller-given placeholder. Full pictures are fitted, cached on disk only, and can
 * hide a separate loading view once shown.
 */
package com.android.midrive.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.android.midrive.R;
import com.android.midrive.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import miui.graphics.FileIconUtils;

public class FileIconHelper{
    public static void setIcon(Context context, boolean isDir, String fileName, ImageView imageView) {
        String ext = FileUtils.getFileExt(fileName);
        // Each folder gets the same drawable whatever its name. The same id is used as both source
        // and placeholder, so the view shows the icon right away with no blank frame.
        int iconId = isDir ? R.drawable.file_icon_folder : FileIconUtils.getFileIconId(ext);
        Glide.with(context)
            .load(iconId)
            .placeholder(iconId)
            .fitCenter()
            .dontAnimate()
            .into(imageView);
    }

    public static void setThumbnail(Context context, String url, int def, ImageView v) {
        Glide.with(context)
            .load(url)
            .placeholder(def)
            .centerCrop()
            .into(v);
    }

    /**
     * The image is kept in Glide's disk cache as source data and never in the memory cache.
     * loadingView may be null.
     */
    public static void setPicture(Context context, String url, final ImageView v, final View loadingView) {
        Glide.with(context)
            .load(url)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .skipMemoryCache(true)
            .dontAnimate()
            .into(new GlideDrawableImageViewTarget(v) {
                @Override
                public void onResourceReady(GlideDrawable resource,
                        GlideAnimation<? super GlideDrawable> animation) {
                    // The super call puts the drawable into v before the loading view is hidden.
                    super.onResourceReady(resource, animation);
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            });
    }

    /**
     * This stops requests made through Glide.with(context) until resume is called with the same
     * context.
     */
    public static void pause(Context context) {
        Glide.with(context).pauseRequests();
    }

    public static void resume(Context context) {
        Glide.with(context).resumeRequests();
    }
}
