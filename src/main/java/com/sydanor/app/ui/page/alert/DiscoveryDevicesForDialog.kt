/*
 * Shows a popup with a title and two rows of device icons, where each string in a list is loaded
 * as an image into one inflated item view. The lists passed to the constructor are drawn once when
 * the content view is created. Lists that arrive later are appended through toCDSydaNorListViews,
 * and each row can be cleared on its own first. The right button runs its callback and then closes
 * the dialog. Touches outside the content close the dialog only when an outside press and its
 * release are seen as one pair, and the dialog slides in from the bottom and out to the bottom.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.Lg

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

/**
 * mtBleScan feeds the SydaNorList row and thirdDevicelist feeds the ThirdList row, and the
 * constructor copies are read only once, in onViewCreated.
 */
@LayoutId(R.layout.dialog_discover_index)
class DiscoveryDevicesForDialog(
    context: Context,
    private val dialogTitle: String,
    private val clickListener: (listPosition: String) -> Unit,
    private val rightClickListener: () -> Unit = {},
    var mtBleScan: List<String>?=null,
    var thirdDevicelist: List<String>?=null
) : BaseDialog(context) {
    // These views are lateinit, so reading one before the binding has run throws
    // UninitializedPropertyAccessException.
    @BindView(R.id.dialog_message_title)
    lateinit var titleTv: TextView

    @BindView(R.id.ll_dialog_ll)
    lateinit var SydaNorList: LinearLayout
    @BindView(R.id.ll_dialog_third)
    lateinit var ThirdList: LinearLayout

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        val show = popupWindow.isShowing

        titleTv.text = dialogTitle

        // Only the lists given to the constructor are drawn here. Lists that arrive later go
        // through toCDSydaNorListViews.
        initviewsto(mtBleScan,thirdDevicelist)
    }

    // This appends one inflated item per string and never clears a row first, so a three-item
    // mtBleScan adds three children to SydaNorList. A null or empty list skips its row.
    fun initviewsto(mtBleScan: List<String>? = null,thirdDevicelist: List<String>?=null,){
        if (mtBleScan != null && mtBleScan.size > 0) {
            var itemView: View ?= null
            val factory = LayoutInflater.from(context)
            for (index in  0 until (mtBleScan?.size)!!) {
                // With a null root the item's own layout params are dropped, so addView gives it
                // the LinearLayout's default params.
                itemView = factory.inflate(
                        R.layout.item_discovery_device_list_for_icon_index,
                        null
                )
                val imageView = itemView.findViewById<ImageView>(R.id.discovery_device_list_icon)
                // Glide loads the string as its model in the background, so the icon appears only
                // after the view has been added.
                GlideApp.with(imageView).load(mtBleScan[index]).into(imageView)

                SydaNorList.addView(itemView)

            }
        }
        if (thirdDevicelist != null && thirdDevicelist.size > 0) {
            var itemView: View ?= null
            val factory = LayoutInflater.from(context)
            for (index in  0 until (thirdDevicelist?.size?:0)) {
                itemView = factory.inflate(
                    R.layout.item_discovery_device_list_for_icon_index,
                    null
                )
                val imageView = itemView.findViewById<ImageView>(R.id.discovery_device_list_icon)
                GlideApp.with(imageView).load(thirdDevicelist!![index]).into(imageView)

                ThirdList.addView(itemView)

            }
        }

    }

    // onViewfff replaces the title set from dialogTitle and works only after the views are bound.
    fun  onViewfff(contw:String){
        titleTv.text = contw
    }

    // This appends to the rows already present. Call toRemoveSydaNorListViews and
    // toRemoveThirdListViews first to replace the icons instead of duplicating them. An empty or
    // null list leaves its row untouched.
    fun  toCDSydaNorListViews(mtBleScan: List<String>,thirdDevicelist:List<String>?=null){
        // The size falls back to 0, so both a null and an empty list skip the loop.
        if ((mtBleScan?.size?:0)>0) {
           var itemView: View ?= null
           val factory = LayoutInflater.from(context)
           for (index in  0 until (mtBleScan?.size?:0)) {
               itemView = factory.inflate(
                   R.layout.item_discovery_device_list_for_icon_index,
                   null
               )
               val imageView = itemView!!.findViewById<ImageView>(R.id.discovery_device_list_icon)
               GlideApp.with(imageView).load(mtBleScan!!.get(index)).into(imageView)

               SydaNorList.addView(itemView)

           }
       }
        if ((thirdDevicelist?.size?:0)>0) {
            var itemView: View ?= null
            val factory = LayoutInflater.from(context)
            for (index in  0 until (thirdDevicelist?.size?:0)) {
                itemView = factory.inflate(
                    R.layout.item_discovery_device_list_for_icon_index,
                    null
                )
                val imageView = itemView!!.findViewById<ImageView>(R.id.discovery_device_list_icon)
                GlideApp.with(imageView).load(thirdDevicelist!![index]).into(imageView)

                ThirdList.addView(itemView)

            }
        }

    }

    // This empties the SydaNorList row, and the next toCDSydaNorListViews call then draws only the
    // new icons.
    fun  toRemoveSydaNorListViews(){
        SydaNorList.removeAllViews()
    }

    fun  toRemoveThirdListViews(){
        ThirdList.removeAllViews()
    }

    @OnClick(R.id.tv_dialog_right)
    fun rightClick() {
        rightClickListener.invoke()
        dismiss(true)
    }

    // This is set by an outside ACTION_DOWN and cleared by a DOWN seen in onInterceptTouchEvent,
    // so an outside ACTION_UP closes the dialog only after a matching outside press.
    private var isClickOutDown = false

    override fun onOutSideTouch(event: MotionEvent?, touchInMask: Boolean, isPressed: Boolean): Boolean {
        Lg.d("MotionEvent-->onOutSideTouch:${event?.action} $touchInMask")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> isClickOutDown = true
            // For example, a press that starts inside the content and is released outside leaves
            // the flag false, so the dialog stays open.
            MotionEvent.ACTION_UP -> if (isClickOutDown) dismiss()
        }
        // The base class still gets every event, so its own outside-touch handling and its return
        // value are kept.
        return super.onOutSideTouch(event, touchInMask, isPressed)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onTouchEvent:${event?.action}")
        return super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onInterceptTouchEvent:${event?.action}")

        // Resetting here stops a stale outside press from letting a later outside release close
        // the dialog.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            isClickOutDown = false
        }

        return super.onInterceptTouchEvent(event)
    }

    override fun onCreateShowAnimator(): Animator? {
        return AnimationHelper.asAnimator()
            .withTranslation(TranslationConfig.FROM_BOTTOM)
            .toShow()
    }

    override fun onCreateDismissAnimator(): Animator {
        return AnimationHelper.asAnimator()
            .withTranslation(TranslationConfig.TO_BOTTOM)
            .toDismiss()
    }


}
