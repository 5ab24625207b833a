/*
 * Runs the current working scene in order. It sends all of the scene's commands through the
 * fragment, shows a loading dialog, waits one second, then opens the execution-result popup for
 * that same scene.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.ui.page.alert.AuToSceneExecuteResultDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SceneExecution(private val fragment: AutoInfoFragment) {
    suspend fun run() {
        fragment.sendAllCmdOrder(SceneUtils.scenes_NewPo_linshi)

        fragment.showLoadingDialog()

        withContext(Dispatchers.IO) {
            delay(1000)
        }

        var dialog = AuToSceneExecuteResultDialog(fragment, SceneUtils.scenes_NewPo_linshi)
        dialog.showPopupWindow()
    }
}
