package com.sydanor.app.ui.page.main.discovery.video

import com.sydanor.app.ui.base.BaseVmFragment
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack

/**
 * Base of the video pages: a BaseVmFragment that listens to its player. Every player event is a
 * no-op here; VideoFragment overrides the ones it needs.
 */
abstract class AbsVideoFragment() : BaseVmFragment(), VideoAllCallBack {

    override fun onStartPrepared(url: String?, vararg objects: Any?) {}

    override fun onPrepared(url: String?, vararg objects: Any?) {}

    override fun onPlayError(url: String?, vararg objects: Any?) {}
}
