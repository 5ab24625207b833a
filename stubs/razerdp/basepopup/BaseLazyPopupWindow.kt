// Stand-in for razerdp.basepopup.BaseLazyPopupWindow, which the served BasePopup 3.1.8 no longer
// has: a BasePopupWindow whose content view comes from onCreateContentView(), asked for only when
// the popup is first shown, so that a subclass has set its own fields before onViewCreated runs.
package razerdp.basepopup

import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment

abstract class BaseLazyPopupWindow : BasePopupWindow {

    private var contentCreated = false

    constructor(context: Context?) : super(context)
    constructor(context: Context?, width: Int, height: Int) : super(context, width, height)
    constructor(dialog: Dialog?) : super(dialog)
    constructor(dialog: Dialog?, width: Int, height: Int) : super(dialog, width, height)
    constructor(fragment: Fragment?) : super(fragment)
    constructor(fragment: Fragment?, width: Int, height: Int) : super(fragment, width, height)

    /** The popup's content; setContentView then calls onViewCreated with it. */
    protected abstract fun onCreateContentView(): View

    private fun createContentOnce() {
        if (!contentCreated) {
            contentCreated = true
            setContentView(onCreateContentView())
        }
    }

    override fun showPopupWindow() {
        createContentOnce()
        super.showPopupWindow()
    }

    override fun showPopupWindow(anchorView: View?) {
        createContentOnce()
        super.showPopupWindow(anchorView)
    }

    override fun showPopupWindow(x: Int, y: Int) {
        createContentOnce()
        super.showPopupWindow(x, y)
    }
}
