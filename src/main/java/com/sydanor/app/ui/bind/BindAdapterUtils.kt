/*
 * Data-binding adapters: one sets a tab button's drawable directly, two load an image view from a
 * URL or resource ID through Glide.
 */
package com.sydanor.app.ui.bind

import android.widget.ImageButton
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.databinding.BindingAdapter

import com.sydanor.app.lib.utils.GlideApp

@BindingAdapter("bottomTabIcon")
fun bottomTabIcon(imageButton: ImageButton, @DrawableRes iconRes: Int) {
    // Sets the resource synchronously, not through Glide.
    imageButton.setImageResource(iconRes)
}


@BindingAdapter("setImage")
fun setImage(image: ImageView, url: String) {
    GlideApp.with(image).load(url).into(image)
}


@BindingAdapter("setImageByResId")
fun setImageByResId(image: ImageView, resId: Int) {
    GlideApp.with(image).load(resId).into(image)
}
