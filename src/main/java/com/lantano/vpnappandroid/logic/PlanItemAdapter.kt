/*
 * Shows the plan choices in a RecyclerView, with exactly one row marked as selected by the index
 * currentItem. Each bind styles a row from that index, and a tap on a row moves the index and
 * rebinds every row, unless isAlreadyPurchased is set. Prices arrive separately through setPrice,
 * keyed by product code, and are put into each plan's description when it is bound. currentSKU
 * reports the product of the selected plan.
 */
package com.lantano.vpnappandroid.logic

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lantano.vpnappandroid.R
import com.lantano.vpnappandroid.logic.model.Plan

class PlanItemAdapter( private val ctx:Context): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private var items: MutableList<Plan> = ArrayList<Plan>()
    /**
     * Index into items of the selected plan. It starts at 0, so the first plan is selected before
     * any tap, and it is not reset when the list changes.
     */
    private var currentItem:Int = 0
    /**
     * Maps a product code to its price text. It stays null until setPrice is called.
     */
    private var priceMap:MutableMap<String,String>?=null
    /**
     * While this is true, taps on rows leave the selection unchanged.
     */
    var isAlreadyPurchased:Boolean = false
    var isAlreadyPurchasedCode:String = ""

    interface OnItemClickListener {
        fun onItemClick(view: View?, obj: Plan?, position: Int)
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = mItemClickListener
    }

    /**
     * Holds the views of a single plan row.
     */
    inner class ItemViewHolder(v: View) :
        RecyclerView.ViewHolder(v) {
        var planChecked: ImageView = v.findViewById(R.id.planChecked)
        var planTitle: TextView = v.findViewById(R.id.planTitle)
        var planDesc: TextView = v.findViewById(R.id.planDesc)
        var planBox: LinearLayout = v.findViewById(R.id.planBox)

    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_plan, parent, false)
        return ItemViewHolder(
            view
        )

    }

    /**
     * Rebinds every row so that the descriptions show the new prices.
     */
    fun setPrice(m: MutableMap<String,String>) {
        priceMap = m
        notifyDataSetChanged()
    }
    /**
     * With an empty item list, items[0] throws IndexOutOfBoundsException.
     */
    fun currentSKU(): String? {
        return items[currentItem].product
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Any other holder type is left unbound.
        if (holder !is ItemViewHolder) {
            return
        }
        // Get the data model based on position
        val p = items[position]

        // Set item views based on your views and data model
        holder.planTitle.text = p.title
        // Both branches set the background and the icon, so a recycled view never keeps the look
        // of the row it showed before.
        if(position == currentItem){
            holder.planBox.setBackgroundResource(R.drawable.card_edge)
            // The getDrawable overload that takes a theme exists only from API 21 (Lollipop), so
            // older devices use the one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                holder.planChecked.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_check_circle_black_24dp,ctx.theme))
            } else {
                holder.planChecked.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_check_circle_black_24dp))
            }

        }else{
            holder.planBox.setBackgroundResource(R.drawable.card_edge_gray)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                holder.planChecked.setImageDrawable(ctx.resources.getDrawable(R.drawable.uncheck_image,ctx.theme))
            } else {
                holder.planChecked.setImageDrawable(ctx.resources.getDrawable(R.drawable.uncheck_image))
            }
        }
        // The listener captures position at bind time. For example, tapping the third row sets
        // currentItem to 2, and the full rebind moves the highlight from the old row to that one.
        holder.planBox.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                if(!isAlreadyPurchased) {
                    val myAnim = AnimationUtils.loadAnimation(
                        ctx,
                        R.anim.bounce
                    )

                    val interpolator: VNBounceInterpolator =
                        VNBounceInterpolator(10.0, 2.0)
                    myAnim.setInterpolator(interpolator)
                    currentItem = position

                    notifyDataSetChanged()
                }
            }
        })
        // The description is a format pattern that takes the price as its only argument. For
        // example, "Only %s per month" with "$4.99" gives "Only $4.99 per month", and with no map
        // or no entry the price is "". If desc is set but product is null, the !! throws.
        var fdesc =p.desc
        if(fdesc!=null){
            fdesc = fdesc.format(priceMap?.get(p.product!!)?:"")
        }
        holder.planDesc.text= fdesc
    }


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only the new last position is notified, so only that row is bound.
     */
    fun insertItem(item: Plan) {
        items.add(item)
        notifyItemInserted(itemCount - 1)
    }

    /**
     * Keeps the caller's list object itself and notifies nothing, so the rows change on the next
     * notification, for example from setPrice.
     */
    fun setItems(items: MutableList<Plan>) {
        this.items = items
    }
}
