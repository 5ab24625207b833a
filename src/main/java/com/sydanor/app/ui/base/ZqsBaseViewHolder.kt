/*
 * Base holder whose bind does nothing until a subclass overrides it.
 */
package com.sydanor.app.ui.base

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder

open class ZqsBaseViewHolder<T>(view: View) : BaseViewHolder(view) {

    open fun bind(item: T, position: Int) = Unit


}
