/*
 * A text button that shows one of two rounded solid backgrounds, chosen by a selected state held
 * in the selectableStatus LiveData. XML attributes, read only by the two-argument constructor, set
 * the initial state, corner radius and colors. onAttachedToWindow then applies the state through
 * setSelectStatus, which also sets isEnabled.
 */
package com.sydanor.app.ui.cview

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.MutableLiveData
import app.sydanor.app.R
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.getResColor
import com.noober.background.drawable.DrawableCreator

class RadiusButton : AppCompatTextView {

    public var selectableStatus = MutableLiveData<Boolean>()

    var radius = 20f
    var selectBgColor = getResColor( R.color.sydanor_theme_blue_548CFF)
    var unselectBgColor = getResColor( R.color.sydanor_theme_btn_unenable_D2D2D2)

    /**
     * Built on first use with the radius and colors of that moment; changing those fields later
     * does not rebuild it.
     */
    private val checkedBtnBg: Drawable by lazy {
        DrawableCreator.Builder()
                .setSolidColor(selectBgColor)
                .setCornersRadius(ScreenUtils.dip2px(radius).toFloat())
                .build()
    }

    private val uncheckedBtnBg: Drawable by lazy {
        DrawableCreator.Builder()
                .setSolidColor(unselectBgColor)
                .setCornersRadius(ScreenUtils.dip2px(radius).toFloat())
                .build()
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        context.run {
            val typedArray: TypedArray =
                    obtainStyledAttributes(attrs, R.styleable.RadiusButton)
            // Attributes are read by position 0 to 3 in the styleable array, so these indices
            // depend on the order of that array.
            selectableStatus.value = typedArray.getBoolean(0, true)
            // getDimension returns pixels, and dividing by density stores a dp-sized value. For
            // example, 60px at density 3 gives 20, which the drawables pass to dip2px.
            radius = typedArray.getDimension(1, ScreenUtils.dip2px( 20f).toFloat()) / resources.displayMetrics.density
            selectBgColor = typedArray.getColor(2, getResColor(R.color.sydanor_theme_blue_548CFF)) //theme
            unselectBgColor = typedArray.getColor(3, getResColor( R.color.sydanor_theme_btn_unenable_D2D2D2)) //gray

            typedArray.recycle()
        }
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if(selectableStatus.value==true){
            setSelectStatus( selectableStatus.value == true)
        }else{
            setSelectStatus( selectableStatus.value == true)
        }
    }

    /**
     * enable defaults to select, so an unselected button is also disabled unless told otherwise.
     */
    fun setSelectStatus(select:Boolean,enable:Boolean = select) {
        isEnabled = enable
        // Writes only on change, because LiveData notifies observers on every setValue; setValue
        // must also run on the main thread.
        if(selectableStatus.value!=select) {
            selectableStatus.value = select
        }
        if (select) {
            background = checkedBtnBg
        } else {
            background = uncheckedBtnBg
        }
    }
}
