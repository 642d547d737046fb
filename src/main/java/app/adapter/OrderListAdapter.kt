package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.SuggestCallback
import com.synera.cards.client.R

/**
 * The past searches of a card, newest list as given; tapping one searches it again through the
 * callback.
 */
class OrderListAdapter(context: Context, private val callback: SuggestCallback, private val history: Array<String>) :
    RecyclerView.Adapter<SuggestViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestViewHolder {
        return SuggestViewHolder(inflater.inflate(R.layout.item_search_suggest, parent, false), callback)
    }

    override fun onBindViewHolder(holder: SuggestViewHolder, position: Int) {
        holder.bind(history[position])
    }

    override fun getItemCount(): Int = history.size
}
