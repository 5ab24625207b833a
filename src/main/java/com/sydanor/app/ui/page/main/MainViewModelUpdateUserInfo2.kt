/*
 * Implements a zero-argument callback whose invoke does nothing and returns Unit.
 */
package com.sydanor.app.ui.page.main

import kotlin.jvm.functions.Function0

object MainViewModelUpdateUserInfo2 : Function0<Unit> {
    override fun invoke() {

     }
}
