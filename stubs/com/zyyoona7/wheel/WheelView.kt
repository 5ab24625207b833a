// Stand-in for the unserved WheelView library (com.zyyoona7.wheel): a scrolling single-choice
// picker with the members this app calls (setData, data, setSelectedItemPosition,
// setOnItemSelectedListener), built on Android's NumberPicker.
package com.zyyoona7.wheel

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

open class WheelView<T> : NumberPicker {

    /** Told when the user scrolls the wheel to another item. */
    fun interface OnItemSelectedListener<T> {
        fun onItemSelected(wheelView: WheelView<T>, data: T, position: Int)
    }

    /** The items shown, in order; a position is an index into this list. */
    var data: List<T> = emptyList()
        private set

    private var onItemSelectedListener: OnItemSelectedListener<T>? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        setOnValueChangedListener { _, _, newVal ->
            if (newVal in data.indices) onItemSelectedListener?.onItemSelected(this, data[newVal], newVal)
        }
    }

    /** Shows [list] and selects its first item. An IWheelEntity shows its wheel text, any other item its toString(). */
    fun setData(list: List<T>) {
        data = list
        // NumberPicker checks the shown values against the range, so they are cleared before the
        // range changes.
        displayedValues = null
        minValue = 0
        maxValue = (list.size - 1).coerceAtLeast(0)
        if (list.isNotEmpty()) {
            displayedValues = list.map { if (it is IWheelEntity) it.getWheelText() else it.toString() }.toTypedArray()
        }
        value = 0
    }

    /** Selects the item at [position] without telling the listener. */
    fun setSelectedItemPosition(position: Int) {
        value = position
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener<T>?) {
        onItemSelectedListener = listener
    }
}
