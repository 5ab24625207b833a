/*
 * Loads the condition data for a device model, hands it to AutoUtils, then opens one of two
 * condition pages depending on the model's value type.
 */
package com.sydanor.app.ui.page.main.index.auto

import com.sydanor.app.lib.http.HttpModel
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.ConditionModel
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.main.index.auto.condition.ConditionPage1Fragment
import com.sydanor.app.ui.page.main.index.auto.condition.ConditionPage2Fragment

suspend fun conditionItemLoad(model: ConditionModel) {
    // Throws if the model has no device model id.
    var bean = HttpModel.getAutoDeviceConditionById(model.deviceModelId!!)
        .await();
    AutoUtils.updateCondition(model.deviceModelId!!, bean);
    // Value type 1 opens the first page and any other value opens the second; both get the model's
    // copy.
    if (model.valueType == 1) {
        SkipUtils.skip(ConditionPage1Fragment(model.copyModel));
    } else {
        SkipUtils.skip(ConditionPage2Fragment(model.copyModel));
    }
}
