/*
 * Shows one suggestion string and, when the row is tapped, passes that string to the
 * SuggestCallback given at construction.
 */
package app.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.SuggestCallback
import com.synera.cards.client.R

class SuggestViewHolder(view: View, private val callback: SuggestCallback) : RecyclerView.ViewHolder(view) {

    private val textView: TextView = itemView.findViewById(R.id.suggest_item)

    fun bind(text: String) {
        // The listener is reset on each bind, so a recycled row reports its current text.
        itemView.setOnClickListener { dispatchText(this, text) }
        textView.text = text
    }
    companion object {
        fun dispatchText(holder: SuggestViewHolder, text: String) {
            holder.callback.onKeywordSelected(text)
        }
    }
}
