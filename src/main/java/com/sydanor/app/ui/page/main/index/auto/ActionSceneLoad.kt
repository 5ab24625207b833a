/*
 * Fetches the scene list through the fragment's repository, stores it in the shared main view
 * model, then opens the scene action page with that list and the direction model.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.SydaNorApplication
import com.sydanor.app.lib.utils.DirectionModel
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.main.index.auto.action.ActionSceneFragment

suspend fun actionSceneLoad(fragment: AutoInfoFragment,model: DirectionModel) {
    var bean = fragment.repository.getSceneNewList().await();
    SydaNorApplication.mainVM.setSceneList(bean);
    SkipUtils.skip(ActionSceneFragment(bean, model));
}
