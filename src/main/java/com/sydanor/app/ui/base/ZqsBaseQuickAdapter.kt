package com.sydanor.app.ui.base

import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * Binding is passed to the holder, with the item's position taken from the holder's adapter position.
 */
open class ZqsBaseQuickAdapter<T, VH : ZqsBaseViewHolder<T>>(
    @androidx.annotation.LayoutRes
    layoutResId: Int = 0,
) : BaseQuickAdapter<T, VH>(layoutResId) {


    override fun convert(holder: VH, item: T) {
        holder.bind(item, holder.adapterPosition - headerLayoutCount)
    }
}
