/*
 * Sends the commands of the temporary scene through the fragment, then waits on the IO dispatcher
 * for the delayed hiding of the loading dialog.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.ui.page.alert.SceneExecuteResultDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PreviewSceneRunner(private val fragment: AutoInfoFragment) : suspend () -> Unit {
    override suspend fun invoke() {
        fragment.sendAllCmdOrder(SceneUtils.scenes_NewPo_linshi)
        withContext(Dispatchers.IO) {
            PreviewHideLoadingDelay(fragment).invoke()
        }
        // This runs only after withContext returns, so the result popup appears after the 1500 ms
        // wait.
        SceneExecuteResultDialog(fragment, SceneUtils.scenes_NewPo_linshi).showPopupWindow()
    }
}
