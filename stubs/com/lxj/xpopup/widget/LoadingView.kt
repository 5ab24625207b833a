// Stand-in for the unserved XPopup library's com.lxj.xpopup.widget.LoadingView: a spinning
// loading indicator, here Android's own indeterminate ProgressBar.
package com.lxj.xpopup.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyle) {

    init {
        isIndeterminate = true
    }
}
