package com.sydanor.app.ui.cview

import android.content.Context
import com.scwang.smart.refresh.header.ClassicsHeader

/**
 * 一级下拉刷新头(SmartRefreshLayout)
 */
class OneRefreshHeader(context: Context?) : ClassicsHeader(context)
