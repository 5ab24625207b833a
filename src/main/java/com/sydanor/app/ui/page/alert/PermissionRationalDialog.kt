/*
 * Gives PermissionX a custom rationale dialog that sits at the bottom of the screen. onCreate sets
 * the layout named by the class's LayoutId annotation, which is read by reflection, and then looks
 * up the two buttons. PermissionX reads these buttons through getPositiveButton and
 * getNegativeButton, so onCreate must run before either getter, or the lateinit fields throw. show
 * stretches the window to the display width after the base show.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.permissionx.guolindev.dialog.RationaleDialog

@LayoutId(R.layout.fragment_permission_dialog_layout)
class PermissionRationalDialog(var mContext: Context, val permissions: List<String>, themeResId: Int) : RationaleDialog(mContext, themeResId) {
    @BindView(R.id.btn_positive)
    lateinit var positiveBtn: Button

    @BindView(R.id.btn_negative)
    lateinit var negativeBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the annotation is missing, this returns null and no content view is set here.
        val layoutId = getAnnotationLayoutId()
        layoutId?.let {
            setContentView(it)
        }
        setCanceledOnTouchOutside(true)
        window?.setGravity(Gravity.BOTTOM)

        window?.setWindowAnimations(R.style.BottomSelectAnimation)
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.fragment_permission_dialog_layout, null)
        positiveBtn = this.findViewById(R.id.btn_positive)
        negativeBtn = this.findViewById(R.id.btn_negative)
    }

    override fun getPermissionsToRequest(): List<String> {
        // toMutableList returns a new list, so the list passed to the constructor is never handed
        // out.
        return permissions.toMutableList()
    }

    override fun show() {
        super.show()
        val dialogWindow = window!!
        val lp = dialogWindow.attributes
        lp.gravity = Gravity.BOTTOM
        val wm: WindowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The width is the whole display width in pixels, for example 1080 on a 1080-pixel-wide
        // screen, while the height wraps the content.
        lp.width = wm.getDefaultDisplay().getWidth()
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogWindow.setAttributes(lp)
    }

    override fun getPositiveButton(): View {
        return positiveBtn
    }

    override fun getNegativeButton(): View {
        return negativeBtn
    }

    protected fun getAnnotationLayoutId(): Int? {
        // Returns the value of the first LayoutId among the runtime class's annotations, or null
        // if there is none.
        val annotations= this::class.java.annotations
        for (annotation in annotations) {
            if (annotation is LayoutId){
                return annotation.value
            }
        }
        return null
    }

}
