/*
 * Shows the saved search history for the host's card as a list, or an empty-state text and image
 * when there is none. The host activity supplies the card id and receives list interactions
 * through SuggestCallback, which is captured in onAttach and used in onCreateView.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.OrderListAdapter
import app.util.ContextUtils
import com.synera.cards.client.R

class ShopSuggestFragment : AnalyticsFragment(){

    lateinit var mCallback:SuggestCallback
    lateinit var orderlist:RecyclerView
    lateinit var empty:TextView
    lateinit var empty_image:ImageView
    val cache = mutableMapOf<Any, Any>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A failed cast is caught and leaves mCallback unset. onCreateView reads mCallback, so the
        // host must implement SuggestCallback.
        try {
            mCallback = context as SuggestCallback
        } catch (e: ClassCastException) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cache.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_shop_suggest, container, false)
        empty=view.findViewById(R.id.nocontent_text)
        empty_image=view.findViewById(R.id.nocontent_image)
        orderlist=view.findViewById(R.id.order_list)
        // History is read once when the view is created, so the list reflects history only as of
        // that moment.
        val history= ContextUtils.getSearchHistory(context, mCallback.getCardId())
        if(history.isNotEmpty()) {
            empty.visibility = View.GONE
            empty_image.visibility = View.GONE
            orderlist.visibility = View.VISIBLE
            orderlist.layoutManager = LinearLayoutManager(context)
            // The adapter gets mCallback, so selections in the list are reported straight to the
            // host.
            orderlist.adapter = OrderListAdapter(context!!, mCallback,history)
        }
        else{
            empty.visibility= View.VISIBLE
            empty_image.visibility= View.VISIBLE
            orderlist.visibility= View.GONE
        }
        return view
    }
}
