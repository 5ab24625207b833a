/*
 * Shows a dialog, sliding up from the bottom, with a two-column grid of sixteen scene backgrounds
 * numbered 1 to 16, and reports the one the user taps. The adapter reads and writes the dialog's
 * currentSelectIndex. A tap stores the cell's number there, passes it to selectCallback and
 * redraws the grid so the check mark moves. A release outside the content dismisses the dialog
 * only after a press that onOutSideTouch saw and that onInterceptTouchEvent has not since cleared.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.sydanor.app.R

import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.base.ZqsBaseQuickAdapter
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.common.utils.Lg

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

/**
 * currentSelectIndex holds a scene number from 1 to 16, not a grid position, so a value outside
 * that range leaves every check mark hidden.
 */
@LayoutId(R.layout.dialog_select_scenebg)
class SelectSceneBgDialog(private val fragment: BaseFragment,
                          var currentSelectIndex: Int,
                          val selectCallback: (index: Int) -> Unit) : BaseDialog(fragment) {

    @BindView(R.id.scene_list)
    lateinit var uiList: RecyclerView

    var sceneBgData = mutableListOf<Int>()

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // Position 0 holds 1 and position 15 holds 16. Each value is both the scene number passed
        // as a string to SceneUtils.getSceneRes and the value compared with currentSelectIndex.
        for (i in 0 until 16) {
            sceneBgData.add(i + 1)
        }
        uiList?.apply {
            val adp = SceneBgAdapter()
            adp.setNewInstance(sceneBgData)
            adapter = adp
            layoutManager = GridLayoutManager(context, 2)
        }

        // Outside dismissal by the base class is switched off, so an outside tap closes the dialog
        // only through the press-and-release check in onOutSideTouch.
        setOutSideDismiss(false)
        isOutSideTouchable = false
    }

    inner class SceneBgAdapter : ZqsBaseQuickAdapter<Int, ZqsBaseViewHolder<Int>>() {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): ZqsBaseViewHolder<Int> {
            val inflate = LayoutInflater.from(context)
                    .inflate(R.layout.item_scene_bg_list, parent, false)
            return object : ZqsBaseViewHolder<Int>(inflate) {
                var uiBgView = itemView.findViewById<ImageView>(R.id.bg_view)
                var uiCbView = itemView.findViewById<ImageView>(R.id.bg_cb)

                fun fill(imageIndex: Int, position: Int) {
                    super.bind(imageIndex, position)
                    // Tapping a cell stores its number and reports it, then redraws every cell,
                    // because the cell that was checked before must be rebound to hide its mark.
                    itemView.setOnClickListener {
                        currentSelectIndex = imageIndex
                        selectCallback.invoke(currentSelectIndex)
                        uiList.adapter?.notifyDataSetChanged()
                    }

                    GlideApp.with(itemView)
                            .load(SceneUtils.getSceneRes(imageIndex.toString()))
                            .into(uiBgView)

                    // Holders are recycled, so the else branch must hide a mark that an earlier
                    // binding may have shown. INVISIBLE keeps the mark's space in the layout.
                    if (imageIndex == currentSelectIndex) {
                        GlideApp.with(itemView)
                                .load(R.mipmap.app_check_flag25_blue_selected)
                                .into(uiCbView)
                        uiCbView.visibility = View.VISIBLE
                    } else {
                        uiCbView.visibility = View.INVISIBLE
                    }
                }

                override fun bind(t: Int, pos: Int) {
                    fill(t, pos)
                }
            }
        }
    }

    // Set when a press starts outside the content; a release after that dismisses the dialog
    private var isClickOutDown = false
    /**
     * A MOVE changes nothing. After the flag check the event is always forwarded to the base
     * handler, and its result is returned.
     */
    override fun onOutSideTouch(event: MotionEvent?, inMaskView: Boolean, isPressed: Boolean): Boolean {
        Lg.d("MotionEvent-->onOutSideTouch:${event?.action} $inMaskView")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickOutDown = true
            }
            MotionEvent.ACTION_MOVE -> {
            }
            MotionEvent.ACTION_UP -> {
                if (isClickOutDown) {
                    dismiss()
                }
            }

        }
        return super.onOutSideTouch(event, inMaskView, isPressed)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onTouchEvent:${event?.action}")
        return super.onTouchEvent(event)
    }

    /**
     * Every press seen here clears the outside-press flag, so a release dismisses only if
     * onOutSideTouch armed the flag after that. MOVE and UP are ignored, and the event passes on
     * unchanged.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onInterceptTouchEvent:${event?.action}")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickOutDown = false
            }
            MotionEvent.ACTION_MOVE -> {
            }
            MotionEvent.ACTION_UP -> {
            }

        }
        return super.onInterceptTouchEvent(event)
    }

    /**
     * On dismissal the dialog slides down off the bottom, the reverse of the show animation below.
     */
    override fun onCreateDismissAnimator(): Animator {
        return AnimationHelper.asAnimator()
                .withTranslation(TranslationConfig.TO_BOTTOM)
                .toDismiss()
    }

    override fun onCreateShowAnimator(): Animator {
        return AnimationHelper.asAnimator()
                .withTranslation(TranslationConfig.FROM_BOTTOM)
                .toShow()
    }
}
