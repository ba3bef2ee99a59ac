package com.galtenor.kxqp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.manage.AppEntry
import com.galtenor.kxqp.top.R

/**
 * The one-tap clone grid (OneTapCloneActivity): app tiles that toggle their selection, and a
 * "more" tile that asks for the rest of the list.
 */
class AppAdapter(
    private val onToggle: (AppEntry) -> Unit,
    private val onMore: () -> Unit
) : RecyclerView.Adapter<AppAdapter.Holder>() {

    sealed class Item {
        class Entry(val app: AppEntry, var selected: Boolean) : Item()
        object Placeholder : Item()
    }

    private val items = ArrayList<Item>()

    fun setItems(list: List<Item>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /** The new tiles take the place of the "more" tile. */
    fun appendItems(list: List<Item>) {
        items.remove(Item.Placeholder)
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun updateSelection(packageName: String, selected: Boolean) {
        items.forEachIndexed { index, item ->
            if (item is Item.Entry && item.app.packageName == packageName) {
                item.selected = selected
                notifyItemChanged(index)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.one_tap_clone_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (val item = items[position]) {
            is Item.Entry -> {
                val context = holder.itemView.context
                holder.name.text = item.app.appName
                holder.icon.setImageDrawable(item.app.icon ?: runCatching {
                    context.packageManager.getApplicationIcon(item.app.packageName)
                }.getOrNull())
                holder.check.visibility = if (item.selected) View.VISIBLE else View.INVISIBLE
                holder.itemView.setOnClickListener { onToggle(item.app) }
            }
            Item.Placeholder -> {
                holder.name.setText(R.string.one_tap_clone_more)
                holder.icon.setImageResource(R.drawable.icn_add)
                holder.check.visibility = View.INVISIBLE
                holder.itemView.setOnClickListener { onMore() }
            }
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.one_tap_item_icon)
        val name: TextView = view.findViewById(R.id.one_tap_item_name)
        val check: ImageView = view.findViewById(R.id.one_tap_item_check)
    }
}
