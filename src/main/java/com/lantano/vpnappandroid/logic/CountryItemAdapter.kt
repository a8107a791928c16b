/*
 * Backs a RecyclerView list of Country entries. onCreateViewHolder inflates an item row, and
 * onBindViewHolder fills in the name, starts a flag image load over a placeholder, and wires the
 * connect button to the registered listener. The adapter owns its item list. insertItem and
 * clearItems change the list and notify the view, while setItems only swaps the list reference, so
 * any refresh after it is left to the caller.
 */
package com.lantano.vpnappandroid.logic

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lantano.vpnappandroid.R
import com.lantano.vpnappandroid.logic.model.Country

class CountryItemAdapter(private val ctx: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: MutableList<Country> = mutableListOf()
    /**
     * Optional; while it is null, taps on the connect button do nothing.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, obj: Country, position: Int)
    }

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = mItemClickListener
    }

    inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var countryFlag: ImageView = v.findViewById(R.id.countryFlag)
        var countryName: TextView = v.findViewById(R.id.countryName)
        var connectButton: Button = v.findViewById(R.id.connectButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false))

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            val country = items.get(position)
            holder.countryName.setText(country.name)
            // Show the placeholder first, so a recycled row does not keep the previous country's
            // flag while the new image loads.
            holder.countryFlag.setImageResource(R.drawable.placeholder_flag)
            // Needs a non-null country code; the load starts as soon as the task is constructed.
            ImageLoadTask(country.code!!, holder.countryFlag)
            holder.connectButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    if(mOnItemClickListener != null) {
                        // Reports the position the row had when it was bound, together with that
                        // row's Country.
                        mOnItemClickListener!!.onItemClick(view, country, position);
                    }
                }
            })

        }
    }

    override fun getItemCount(): Int {
        return items.size;
    }


    fun insertItem(item: Country) {
        items.add(item)
        // The new item was appended at the last index
        notifyItemInserted(itemCount - 1)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }
    fun setItems(items: MutableList<Country>) {
        this.items = items
    }
}
