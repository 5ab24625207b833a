/*
 * Handles the same states as the params-based overload, but retries open by mpaasUrl and
 * queryParams. Install success also records the device as a quick entry in the repository. It runs
 * on the main thread and shares the Mpaas loading dialog. Each failure gets one fewer retry until
 * zero, then an error toast and dismissal.
 */
package com.sydanor.app.lib.mpaas.abs

import android.content.Context
import app.sydanor.app.R
import com.alipay.mobile.nebula.view.H5TitleView
import com.sydanor.app.lib.repository.addQuickCache
import com.sydanor.app.ui.page.alert.ProgressDialog
import com.sydanor.app.ui.page.main.TwoRefreshFragment
import com.sydanor.common.utils.tryCatch
import com.sydanor.tiny.mpaas.channel.TinyOpenState
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Mpaas.applyOpenState(
    state: TinyOpenState,
    retryOpenCount: Int,
    mpaasUrl: String,
    queryParams: String,
    userId: String,
    customTitleView: H5TitleView?,
    context: Context?,
    isShowLoading: Boolean,
    enableOpenCallback: () -> Unit,
    openProgressCallback: (Int, TinyOpenState) -> Unit,
    progress: Int,
) {
    // 在主线程根据安装状态重试、提示并更新进度条
    withContext(Dispatchers.Main) {
        when(state) {
            TinyOpenState.INSTALL_FAIL -> {
                if(retryOpenCount>0) {
                    // Each retry passes retryOpenCount-1, which bounds the chain of reopens by the
                    // starting count.
                    open(mpaasUrl, queryParams, userId, customTitleView, context, isShowLoading, retryOpenCount-1, enableOpenCallback, openProgressCallback)
                } else {
                    ToastUtils.show(R.string.app_text557)
                    loading?.dismiss()
                }
            }
            TinyOpenState.DOWLOAD_SUCCESS -> {
                // Overwritten by progress below when isShowLoading is true.
                loading?.setProgress(99)
            }
            TinyOpenState.DOWLOAD_FAIL -> {
                if(retryOpenCount>0) {
                    open(mpaasUrl, queryParams, userId, customTitleView, context, isShowLoading, retryOpenCount-1, enableOpenCallback, openProgressCallback)
                } else {
                    ToastUtils.show(R.string.app_text556)
                    loading?.dismiss()
                }
            }
            TinyOpenState.REQUEST_UPDATEING -> {
                if(isShowLoading) {
                    // The old dialog is closed before the field is replaced, so a window that is
                    // still showing is not left behind.
                    if(loading?.isShowing==true) {
                        loading?.dismiss()
                    }
                    loading = null
                    loading = context?.let { ProgressDialog(it) }
                    loading?.showPopupWindow()
                }
            }
            TinyOpenState.INSTALL_SUCCESS -> {
                enableOpenCallback()
                // The cache write goes through tryCatch, because enableOpenCallback has already
                // run and its failure should not escape from here.
                tryCatch {
                    repository.addQuickCache(TwoRefreshFragment.QuickModel().apply {
                        this.deviceId = device.deviceId
                        this.title=device.deviceName
                        this.type=1
                    })
                }
            }
            else -> {
            }
        }
        // Runs for every state, including after a retry or a dismissal.
        if(isShowLoading) {
            loading?.setProgress(progress)
        }
    }
}
