/*
 * Loading dialog that shows a title and cannot be closed by touching outside it. Pressing back
 * runs an optional callback before the base handling. Its six constructors match BaseDialog's
 * Dialog, Fragment and Context forms, each with or without a width and height. Every constructor
 * stores the title and callback after super returns, so the default title is always overwritten.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.sydanor.app.R

import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.getResString

@LayoutId(R.layout.dialog_loading)
class LoadingDialog : BaseDialog {

    @BindView(R.id.loading_title)
    lateinit var uiLoadingTitle: TextView

    /**
     * Text written into uiLoadingTitle when the view is created; every constructor sets it.
     */
    private var title = getResString(R.string.app_text1025)

    /**
     * Runs on each back press; when it is null, back only does what super does.
     */
    var backCallback:(()->Unit)? = null

    /**
     * The assignments run after the super constructor, so the title must not be needed before
     * onViewCreated.
     */
    constructor(dialog: Dialog, width: Int, height: Int, title: String, backCallback:(()->Unit)?) :
        super(dialog, width, height) {
        this.title = title
        this.backCallback = backCallback
    }

    constructor(fragment: Fragment, width: Int, height: Int,title:String,backCallback:(()->Unit)?) :
        super(fragment, width, height) {
        this.title = title
        this.backCallback = backCallback
    }

    constructor(context:Context, width: Int, height: Int,title:String,backCallback:(()->Unit)?) :
        super(context, width, height) {
        this.title = title
        this.backCallback = backCallback
    }

    constructor(dialog: Dialog,title:String,backCallback:(()->Unit)?) : super(dialog) {
        this.title = title
        this.backCallback = backCallback
    }

    constructor(fragment: Fragment,title:String,backCallback:(()->Unit)?) : super(fragment) {
        this.title = title
        this.backCallback = backCallback
    }

    constructor(context:Context,title:String,backCallback:(()->Unit)?) : super(context) {
        this.title = title
        this.backCallback = backCallback
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // Outside touches never close a loading dialog.
        setOutSideDismiss(false);
        uiLoadingTitle.setText(title)
    }

    /**
     * The callback runs before super decides whether back closes the dialog.
     */
    override fun onBackPressed(): Boolean {
        backCallback?.invoke()
        return super.onBackPressed()
    }

    /**
     * Changes only the shown text and leaves title unchanged, which is the value onViewCreated
     * writes. A value passed while the dialog is hidden is dropped.
     */
    fun setTitleValue(value: String) {
        if(isShowing){
            uiLoadingTitle.setText(value)
        }
    }

    /**
     * Returning null shows the dialog with no animation.
     */
    override fun onCreateShowAnimator(): Animator? {
        return null
    }
}
