/*
 * An (Int) -> Unit object whose invoke ignores its argument and does nothing.
 */
package com.sydanor.app.init

internal object RegisterIntListener : (Int) -> Unit {
    override fun invoke(p1: Int) {

    }
}
