package com.sydanor.tiny.mpaas.view.nav

import android.content.Context
import com.sydanor.app.lib.mpaas.cnav.CommonMpaasTitleView

/**
 * 小程序默认标题栏
 */
class TinyNavigationBar(context: Context) : CommonMpaasTitleView(context, "")
