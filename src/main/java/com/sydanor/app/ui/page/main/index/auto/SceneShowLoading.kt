/*
 * No-argument callback that shows the given fragment's loading dialog when invoked.
 */
package com.sydanor.app.ui.page.main.index.auto

class SceneShowLoading(private val fragment: AutoInfoFragment):Function0<Unit> {
    override fun invoke() {
        fragment.showLoadingDialog();
    }
}
