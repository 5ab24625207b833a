/*
 * Presents an available app update, with the version in the title and the description in the body.
 * Confirm hands the download URL to whatever app handles a view intent and then closes the dialog.
 * Cancel only closes it.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar

import app.sydanor.app.R

import com.sydanor.app.lib.http.pojo.AppUpdatePo
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.getResString

@LayoutId(R.layout.dialog_update_app)
class UpdateAppDialog(context: Context, private val updatePo: AppUpdatePo) : BaseDialog(context) {

    @BindView(R.id.update_title)
    lateinit var uiTitle: TextView

    @BindView(R.id.update_content)
    lateinit var uiContent: TextView

    @BindView(R.id.update_progress)
    lateinit var uiUpdateProgress: AppCompatSeekBar

    @BindView(R.id.temple_left_btn)
    lateinit var uiCancel: TextView

    @BindView(R.id.temple_right_btn)
    lateinit var uiConfirm: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)

        uiContent.text = updatePo.desc
        // The title resource is a format string, and updatePo.version is substituted into its
        // placeholder.
        uiTitle.text = String.format(getResString(R.string.update_app_dialog_title), updatePo.version)

        uiConfirm.text = context.getString(R.string.update_app_dialog_yes)
        uiCancel.text = getResString(R.string.dialog_btn_cancel)
    }

    @OnClick(R.id.temple_right_btn)
    fun onClickUpdate(tv: TextView) {
        val uri: Uri = Uri.parse(updatePo.downloadUrl)
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        intent.data = uri
        // NEW_TASK is needed because the dialog's context need not be an Activity, and starting an
        // activity from a non-Activity context without it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no installed app handles the URL, startActivity throws and the dismiss below is never
        // reached.
        context.startActivity(intent)
        dismiss()
    }

    @OnClick(R.id.temple_left_btn)
    fun onClickUCancel(tv: TextView) {
        dismiss()
    }

}
