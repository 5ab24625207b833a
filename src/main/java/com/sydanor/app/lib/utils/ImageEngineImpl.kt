/*
 * Implements PictureSelector's ImageEngine by turning each callback into a Glide request through
 * the generated GlideApp: plain loads, size-capped loads, cropped album covers and grid
 * thumbnails, plus pausing and resuming the requests tied to the given context.
 */
package com.sydanor.app.lib.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.luck.picture.lib.engine.ImageEngine

/**
 * PictureSelector's image loading, on Glide.
 */
object ImageEngineImpl : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        GlideApp.with(context).load(url).into(imageView)
    }

    override fun loadImage(context: Context, imageView: ImageView, url: String, maxWidth: Int, maxHeight: Int) {
        GlideApp.with(context).load(url).override(maxWidth, maxHeight).into(imageView)
    }

    override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) {
        // Decoded as a bitmap at 180×180 scaled by 0.5, so about 90×90 px, then center-cropped
        // with 8 px rounded corners.
        GlideApp.with(context).asBitmap().load(url).override(180, 180).sizeMultiplier(0.5f)
            .transform(CenterCrop(), RoundedCorners(8)).into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        GlideApp.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }

    override fun pauseRequests(context: Context) {
        GlideApp.with(context).pauseRequests()
    }

    override fun resumeRequests(context: Context) {
        GlideApp.with(context).resumeRequests()
    }
}
