/*
 * Generic RecyclerView adapter: each holder inflates layoutId into the parent without attaching
 * it, and binding hands the holder and the item at that position to onBind. The count is read from
 * data, so changes to the list show only after the adapter is notified.
 */
package com.talnetor.ketpet.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

class Adapter<T>(
    val data: MutableList<T>,
    private val onBind: (Holder, T) -> Unit,
    @LayoutRes private val layoutId: Int
) : RecyclerView.Adapter<Adapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun <V : View> findView(@IdRes id: Int): V = itemView.findViewById(id)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = onBind(holder, data[position])

    override fun getItemCount() = data.size
}
