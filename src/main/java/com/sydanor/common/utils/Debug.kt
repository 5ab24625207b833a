package com.sydanor.common.utils

/**
 * 调试时调用，当前不执行传入的代码块
 */
inline fun debug(run: () -> Unit) {
}
