/*
 * Makes the GSY standard video player inflate the app's view_sydanor_video_default layout instead
 * of its own, with each constructor passing straight to the player.
 */
package com.sydanor.app.ui.cview

import android.content.Context
import android.util.AttributeSet
import app.sydanor.app.R
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class SydaNorVideoView : StandardGSYVideoPlayer {
    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag)
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun getLayoutId(): Int {
        return R.layout.view_sydanor_video_default
    }
}
