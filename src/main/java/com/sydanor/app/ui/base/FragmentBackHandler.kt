package com.sydanor.app.ui.base

interface FragmentBackHandler {
    /**
     * 按下返回键
     * @return true:代表已处理该事件
     */
    fun onBackPressed(): Boolean
}
