/*
 * Backs a slider of recipe cards. setData swaps the whole list and redraws it, and
 * onBindViewHolder fills one card's texts and image and wires its two taps. The arrow tap only
 * signals the listener; moving the slider is up to whoever sets requestSlideListener.
 */
package de.evlator.tvdirekt.model

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import dalvodex.tvdirekt.R
import de.evlator.model.EatClubRecipe
import de.evlator.util.Helper

/**
 * The slides of the custom recipe ad (see CustomAdFactoryImpl): image, texts and the link of each recipe. A tap on a
 * slide opens its link; a tap on its arrow asks the host, through [requestSlideListener], to slide to the next one.
 */
class CustomAdRecyclerAdapter : RecyclerView.Adapter<CustomAdRecyclerAdapter.Holder>() {

    fun interface RequestSlideListener {
        fun onRequestSlide()
    }

    var requestSlideListener: RequestSlideListener? = null

    private var items: List<EatClubRecipe> = emptyList()

    fun setData(data: List<EatClubRecipe>?) {
        // the data task calls back on its worker thread: the slides change on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The post re-enters setData on the main thread, where the check passes and the list
            // is replaced; a null list becomes empty there.
            Handler(Looper.getMainLooper()).post { setData(data) }
            return
        }
        items = data ?: emptyList()
        // A full notify, since the whole list is replaced and no item identities are compared.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.custom_ad_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val recipe = items[position]
        holder.textTop.text = recipe.textTop
        holder.title.text = recipe.title
        holder.textBottom.text = recipe.textBottom
        // Cancelling first keeps a recycled holder from later receiving a slower image of the
        // recipe it showed before. Without an image URL the view is cleared for the same reason.
        Picasso.get().cancelRequest(holder.image)
        if (!recipe.imageUrl.isNullOrEmpty()) {
            Picasso.get().load(recipe.imageUrl).noFade().into(holder.image)
        } else {
            holder.image.setImageDrawable(null)
        }
        holder.itemView.setOnClickListener { recipe.link?.let { Helper.openLinkExternal(it) } }
        // The arrow shows on every slide but the last. With three recipes, positions 0 and 1 show
        // it and position 2 hides it.
        holder.next.visibility = if (position < items.size - 1) View.VISIBLE else View.GONE
        holder.next.setOnClickListener { requestSlideListener?.onRequestSlide() }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a missing view in custom_ad_item fail as soon as the holder is created, not
         * later when it is bound.
         */
        val image: ImageView = view.findViewById<ImageView>(R.id.custom_ad_image)!!
        val textTop: TextView = view.findViewById<TextView>(R.id.custom_ad_text_top)!!
        val title: TextView = view.findViewById<TextView>(R.id.custom_ad_title)!!
        val textBottom: TextView = view.findViewById<TextView>(R.id.custom_ad_text_bottom)!!
        val next: View = view.findViewById<View>(R.id.custom_ad_next)!!
    }
}
