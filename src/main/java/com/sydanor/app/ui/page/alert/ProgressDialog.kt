/*
 * Shows a circular loading indicator whose percentage creeps up by itself and closes once a caller
 * drives it to 100, or after an optional timeout. A coroutine job started with the view ticks
 * every 100 ms through setProgress, which draws and stores the value; dismiss cancels that job.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.cview.CircleLoadingView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@LayoutId(R.layout.dialog_progress)
class ProgressDialog
/**
 * timeout is in milliseconds and only applies when above zero; the default text provider turns 42
 * into "42%".
 */
constructor(
    context: Context,
    private val backPressedEnable: Boolean = false,
    private val progressTextProvider: (progress: Int) -> String = { progress -> "$progress%" },
    private val timeout: Int = 0,
) :
    BaseDialog(context = context) {


    private var progress = 0
    private var job: Job? = null
    fun getProgress(): Int {
        return progress
    }

    @BindView(R.id.progress_cv)
    lateinit var uiLoading: CircleLoadingView

    @BindView(R.id.progress_tv)
    lateinit var uiLoadingTitle: TextView
    // Only while showing does the raw value reach the text and circle; the stored progress is
    // clamped and only moves up, except that negatives reset it, e.g. at 40, 30 keeps 40, 150
    // stores 100, -5 stores 0.
    fun setProgress(value: Int) {
        if (isShowing) {
            uiLoadingTitle.text = progressTextProvider(value);
            uiLoading.currentProgress = value
            if (value >= 100) {
                dismiss()
                job?.cancel()
            }
        }
        when {
            value > 100 -> progress = 100
            value < 0 -> progress = 0
            value > progress -> progress = value
        }
    }


    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // The job is kept so the loop below and dismiss can cancel it; cancelling it also cancels
        // the timeout child started inside it.
        job = rxLifeScope.launch {
            if (timeout > 0) {
                async(Dispatchers.IO) {
                    delay(timeout.toLong())
                    withContext(Dispatchers.Main) {
                        dismiss()
                    }
                }
            }
            withContext(Dispatchers.IO)
            {
                // Advance the progress every 100 ms, holding at 97 once it reaches 95
                while (true) {
                    withContext(Dispatchers.Main)
                    {
                        // The loop alone stops at 97, so only a caller's setProgress with 100 or
                        // more, the timeout or a dismiss ends it.
                        if (progress >= 100) {
                            dismiss()
                            job?.cancel()
                        } else if (progress >= 95) {
                            if (!backPressedEnable) {
                                setBackPressEnable(true);
                                setOutSideDismiss(false)
                            }
                            setProgress(97);
                        } else {
                            setProgress(getProgress() + 1)
                        }
                    }
                    delay(100L)
                }
            }
        }
        setBackPressEnable(backPressedEnable)
        setOutSideDismiss(backPressedEnable)
    }

    override fun dismiss() {
        super.dismiss()
        job?.cancel()
    }
}
