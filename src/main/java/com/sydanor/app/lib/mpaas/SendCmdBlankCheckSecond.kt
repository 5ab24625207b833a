/*
 * Returns true when the string is empty or contains only whitespace.
 */
package com.sydanor.app.lib.mpaas

private object SendCmdBlankCheckSecond: (String) -> Boolean {
    override fun invoke(it: String) = it.trim().isEmpty()
}
