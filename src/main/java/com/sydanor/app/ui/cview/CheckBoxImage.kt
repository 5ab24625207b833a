/*
 * Image view that acts as a checkbox by showing one of two drawables and publishing its checked
 * state through a LiveData that observers can watch. Every state change goes through
 * setCheckedStatus, which updates the LiveData and swaps the drawable. The wrapped click listener
 * runs the caller's listener first and then toggles only if that listener left the state alone.
 */
package com.sydanor.app.ui.cview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.MutableLiveData

import app.sydanor.app.R

import com.sydanor.common.utils.getResDrawable

class CheckBoxImage : AppCompatImageView {

    var checkedRes = getResDrawable(R.mipmap.app_check_flag25_blue_selected)

    var uncheckedRes = getResDrawable(R.mipmap.app_check_flag25_unselected)

    val checkedObservable = MutableLiveData<Boolean>()


    constructor(context: Context) : super(context) {
        checkedObservable.value = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Indices 0, 1 and 2 are positions in the CheckBoxImage styleable array; a missing
        // drawable keeps the default, and a missing boolean gives false.
        context.obtainStyledAttributes(attrs, R.styleable.CheckBoxImage).apply {
            checkedRes = getDrawable(0) ?: checkedRes
            uncheckedRes = getDrawable(2) ?: uncheckedRes
            checkedObservable.value = getBoolean(1, false)
            recycle()
        }

        // Shows the drawable that matches the initial state.
        setCheckedStatus(checkedObservable.value ?: false)
    }


    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr)


    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener {
            val last = checkedObservable.value ?: false
            listener?.onClick(it)
            // toggle only if the listener did not change the state itself
            if (last == checkedObservable.value)
                setCheckedStatus(!(checkedObservable.value ?: false))
        }
    }


    /**
     * Nothing toggles automatically here; the listener itself must call setCheckedStatus or
     * changeCheckedStatus.
     */
    fun setOnClickListenerHandChangeCheckStatus(listener: (View) -> Unit) {
        super.setOnClickListener {
            listener.invoke(it)
        }
    }


    fun changeCheckedStatus() {
        setCheckedStatus(!(checkedObservable.value ?: false))
    }


    fun setCheckedStatus(isChecked: Boolean, enable: Boolean = true) {
        // Each call re-enables the view unless enable is false, even when the checked state is
        // unchanged.
        isEnabled = enable
        // LiveData notifies observers on every set, so the guard skips the notification for a
        // repeated value; the drawable is still reapplied below.
        if (checkedObservable.value != isChecked) {
            checkedObservable.value = isChecked

            checkedObservable.value
        }
        if (isChecked) {
            setImageDrawable(checkedRes)
        } else {
            setImageDrawable(uncheckedRes)
        }
    }


}
