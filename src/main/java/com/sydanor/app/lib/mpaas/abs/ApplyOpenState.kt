/*
 * Handles one install or download state of a mini program open on the main thread, using the
 * Mpaas's shared loading dialog. Failures call open again with one fewer retry until the count
 * reaches zero, then show an error toast and close the dialog. An update request replaces the
 * dialog, and install success fires enableOpenCallback. After the branch, the dialog shows the
 * given progress when loading is enabled.
 */
package com.sydanor.app.lib.mpaas.abs

import android.content.Context
import app.sydanor.app.R
import com.alipay.mobile.nebula.view.H5TitleView
import com.sydanor.app.ui.page.alert.ProgressDialog
import com.sydanor.tiny.mpaas.channel.TinyOpenState
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Mpaas.applyOpenState(
    state: TinyOpenState,
    retryOpenCount: Int,
    params: Map<String, String>,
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
                // With retryOpenCount 2, a failure calls open with 1; at 0 the error path runs
                // instead.
                if(retryOpenCount>0) {
                    open(params, userId, customTitleView, context, isShowLoading, retryOpenCount-1, enableOpenCallback, openProgressCallback)
                } else {
                    ToastUtils.show(R.string.app_text557)
                    loading?.dismiss()
                }
            }
            TinyOpenState.DOWLOAD_SUCCESS -> {
                // When isShowLoading is true, the setProgress(progress) after the when overwrites
                // this 99.
                loading?.setProgress(99)
            }
            TinyOpenState.DOWLOAD_FAIL -> {
                if(retryOpenCount>0) {
                    open(params, userId, customTitleView, context, isShowLoading, retryOpenCount-1, enableOpenCallback, openProgressCallback)
                } else {
                    ToastUtils.show(R.string.app_text556)
                    loading?.dismiss()
                }
            }
            TinyOpenState.REQUEST_UPDATEING -> {
                if(isShowLoading) {
                    if(loading?.isShowing==true) {
                        loading?.dismiss()
                    }
                    loading = null
                    // A null context leaves loading null, so later progress calls do nothing.
                    loading = context?.let { ProgressDialog(it) }
                    loading?.showPopupWindow()
                }
            }
            TinyOpenState.INSTALL_SUCCESS -> {
                enableOpenCallback()
            }
            else -> {
            }
        }
        if(isShowLoading) {
            loading?.setProgress(progress)
        }
    }
}
