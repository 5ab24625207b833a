/*
 * Callback that takes no arguments and does nothing when invoked.
 */
package com.sydanor.app.lib.mpaas.group

internal object RegularUpdateNoOp1 : Function0<Unit> {
        override fun invoke() {}
}
