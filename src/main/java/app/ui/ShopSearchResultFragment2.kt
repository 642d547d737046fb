/*
 * Shows a card's shop search results as a list of orders, with an overlay for the loading, empty
 * and error states. onAttach reads the card id and name from the fragment arguments, builds the
 * view model and runs a first update. onCreateView builds the adapter and list, observes the view
 * model's orders and network state, and wires up swipe-to-refresh, which calls search. The
 * keyword, category, card id and name are kept in the instance state; when they are restored, the
 * search runs again. Tapping an order opens its detail screen, while trying one runs an
 * OrderSearchTask whose callback, onOrderFound, opens LongRouteActivity.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.OrderAdapter
import app.listener.OrderActionListener
import app.task.OrderSearchTask
import app.util.ContextUtils
import com.synera.cards.client.LongRouteActivity
import com.synera.cards.client.OrderDetailActivity
import com.synera.cards.client.R
import com.synera.cards.client.models.NetworkState
import com.synera.cards.client.models.Order
import com.synera.cards.client.models.ShopSearchResultViewmodel
import com.synera.cards.client.models.ShopSearchResultViewmodelFactory
import com.synera.cards.client.models.Status

class ShopSearchResultFragment2 : AnalyticsFragment(), OrderSearchTask.OrderSearchListener {

    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var cardId: String
    private lateinit var cardName: String
    /**
     * Both stay null until search is called or saved state is restored, and they are passed to the
     * view model as they are.
     */
    private var keyword: String? = null
    private var category: String? = null

    private lateinit var orderAdapter: OrderAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: ShopSearchResultViewmodel

    private lateinit var emptyView: View
    private lateinit var emptyText: TextView
    private lateinit var emptyImage: ImageView
    private lateinit var emptyProgress: ProgressBar
    private lateinit var parentView: View
    var cache = LinkedHashMap<Any, Any>()
    /**
     * Stays true until the first order list reaches the observer in onCreateView. While it is
     * true, the two-second timer may show the loading state, and an empty first result does not
     * show the no-products state.
     */
    private var firstLoad = true

    /**
     * Saves the keyword only when the card id is set and the keyword is not null and does not
     * start with "#". For example, "shoes" is saved and "#sale" is not. It runs before an order is
     * opened or tried.
     */
    fun saveKeywordHistory() {

        if (this::cardId.isInitialized && keyword != null && !keyword!!.startsWith("#")) {
            ContextUtils.addSearchHistory(context, cardId, keyword)
        }
    }

    /**
     * Reads the lateinit cardId and cardName directly, so onAttach or a restore must already have
     * set them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("keyword", keyword)
        outState.putString("category", category)
        outState.putString("cardid", cardId)
        outState.putString("cardname", cardName)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs the last keyword and category again. The retry action on the error snackbar calls this.
     */
    fun refreshSearch() {
        search(keyword, category)
    }

    /**
     * The arguments are stored before the early return, so a later refresh or state save still
     * uses them even if the card name is not set yet.
     */
    fun search(keyword: String?, category: String?) {
        this.keyword = keyword
        this.category = category

        if (!this::cardName.isInitialized) return

        //Inject ViewModel With arg
        if (!this@ShopSearchResultFragment2::viewModel.isInitialized ) {
            // ViewModelProvider gives back the same instance for this fragment, so this only
            // matters if onAttach has not built one yet.
            val factory = ShopSearchResultViewmodelFactory(cardName, cardId, requireContext())
            viewModel = ViewModelProvider(this, factory).get(ShopSearchResultViewmodel::class.java)
        }


        // Set up View Model
        viewModel.update(this,requireContext(),this.keyword,this.category )
        orderAdapter.notifyDataSetChanged()
        // Uses viewLifecycleOwner, so this must run while the fragment's view exists. The callback
        // stops the refresh spinner, submits the list and picks the loaded or no-content state
        // from its size.
        viewModel.order.observe(viewLifecycleOwner) { orders ->
            if (this::swipeContainer.isInitialized) {
                swipeContainer.setRefreshing(false)
            }


            orderAdapter.submitList(orders)
            if (orders.size > 0) {
                updateEmptyState(CONTENT_LOADED)
            } else {
                updateEmptyState(CONTENT_NO)
            }
        }
        viewModel.networkState.observe(viewLifecycleOwner, NetworkStateObserver())

    }

    /**
     * Callback from the OrderSearchTask started in submitCreditProduct. It passes the found order,
     * the whole list and the position to LongRouteActivity as serializable extras.
     */
    override fun onOrderFound(
        product: Order?,
        products: ArrayList<Order>?,
        position: Int
    ) {
        val intent = Intent(context, LongRouteActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("product", product)
        bundle.putSerializable("products", products)
        bundle.putInt("position", position)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Show the loading state if nothing has arrived after two seconds
        Handler().postDelayed(
            {
                if (firstLoad) {
                    updateEmptyState(CONTENT_LOADING)
                }

            }, 2000
        )
        // requireArguments throws if the fragment has no arguments, so it must be built through
        // Factory.create.
        cardId = requireArguments()["ARG_CARDID"] as String
        cardName = requireArguments()["ARG_CARDNAME"] as String
        //Factory
        val factory = ShopSearchResultViewmodelFactory(cardName, cardId, context)
        viewModel = ViewModelProvider(this, factory).get(ShopSearchResultViewmodel::class.java)
        viewModel.update(this, context, keyword,category)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_shop_search_result, container, false)
        parentView = view
        if (savedInstanceState != null) {
            // A missing key falls back to an empty string, which overwrites the values read in
            // onAttach.
            cardId = savedInstanceState.getString("cardid", "")
            cardName = savedInstanceState.getString("cardname", "")
            keyword = savedInstanceState.getString("keyword")
            category = savedInstanceState.getString("category")
        }
        val linearLayoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
        orderAdapter = OrderAdapter(context, object : OrderActionListener {
            override fun onTry(order: Order) {
                saveKeywordHistory()
                val creditId: String = order.credit_product_id
                submitCreditProduct(creditId)

            }

            override fun onOrderClick(order: Order) {
                saveKeywordHistory()
                val intent = Intent(context, OrderDetailActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("product", order)
                intent.putExtras(bundle)
                startActivityForResult(intent, REQUEST_BUY)
            }


        })

        // This comes after the adapter is created because search calls orderAdapter. The
        // empty-state and swipe views are not found yet, but search and updateEmptyState check for
        // that first.
        if (savedInstanceState != null) {
            search(keyword, category)
        }

        // Only non-empty lists are submitted here. An empty list shows no-content only if it is
        // not the first emission, because firstLoad is cleared after every emission.
        viewModel.order.observe(viewLifecycleOwner) { orders ->
            if (orders.size > 0) {
                orderAdapter.submitList(orders)
                updateEmptyState(CONTENT_LOADED)
            } else {
                if (firstLoad == false) {

                    updateEmptyState(CONTENT_NO)
                }
            }
            firstLoad = false

        }

        viewModel.networkState.observe(viewLifecycleOwner) { networkState -> handleNetworkState(networkState) }
        recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.setLayoutManager(linearLayoutManager)
        recyclerView.setAdapter(orderAdapter)
        swipeContainer = view.findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout
        swipeContainer.setColorSchemeColors(resources.getColor(R.color.accent))
        // A pull to refresh repeats the current search, and the order observer in search stops the
        // spinner.
        swipeContainer.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                search(keyword, category)

            }

        }
        )
        // These views are looked up last, so any state change asked for before this point is
        // skipped by updateEmptyState's check.
        emptyView = view.findViewById<View>(R.id.empty)
        emptyText = view.findViewById<View>(R.id.nocontent_text) as TextView
        emptyImage = view.findViewById<View>(R.id.nocontent_image) as ImageView
        emptyProgress = view.findViewById<View>(R.id.nocontent_progress) as ProgressBar

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the map each time the view is torn down.
        cache.clear()
    }

    /**
     * Only the FAILED status is handled: it shows the error overlay and a snackbar whose action
     * reruns the search. Any other status leaves the screen as it is.
     */
    fun handleNetworkState(networkState: NetworkState) {
        if (networkState.status == Status.FAILED) {
            updateEmptyState(CONTENT_ERROR)
            ContextUtils.showRetrySnackbar(parentView, networkState.msg ) { refreshSearch() }

        }
    }
    /**
     * Does nothing until emptyView is set. Loading shows the progress bar and hides the image,
     * loaded hides the whole overlay, and error and no-content show an image with text and hide
     * the progress bar. Any other value is ignored.
     */
    private fun updateEmptyState(state: Int) {
        if (this::emptyView.isInitialized) {
            when (state) {
                CONTENT_LOADING -> {
                    emptyView!!.visibility = View.VISIBLE
                    emptyText!!.visibility = View.VISIBLE
                    emptyText!!.setText(R.string.loading)
                    emptyImage!!.visibility = View.GONE
                    emptyProgress!!.visibility = View.VISIBLE

                }
                CONTENT_LOADED -> emptyView!!.visibility = View.GONE
                CONTENT_ERROR -> {
                    emptyView!!.visibility = View.VISIBLE
                    emptyText!!.visibility = View.VISIBLE
                    emptyText!!.setText(R.string.MSG_NETWORK_ERROR)
                    emptyImage!!.setImageResource(R.drawable.reward_network_error)
                    emptyImage!!.visibility = View.VISIBLE
                    emptyProgress!!.visibility = View.GONE
                }
                CONTENT_NO -> {
                    emptyView!!.visibility = View.VISIBLE
                    emptyText!!.visibility = View.VISIBLE
                    emptyText!!.setText(R.string.no_products)
                    emptyImage!!.setImageResource(R.drawable.reward_empty)
                    emptyImage!!.visibility = View.VISIBLE
                    emptyProgress!!.visibility = View.GONE
                }
            }
        }
    }
    /**
     * Runs the task with the card id and the credit product id taken from the order. This fragment
     * is the listener, so the result arrives in onOrderFound.
     */
    private fun submitCreditProduct(creditProductId: String) {
        val holder: OrderSearchTask? = OrderSearchTask(context, this@ShopSearchResultFragment2, cardId, creditProductId)
        holder?.execute(0)
    }

    class Factory {
        companion object {
             @JvmStatic
             fun create(cardName: String, cardId: String): ShopSearchResultFragment2 {
                 val fragment = ShopSearchResultFragment2()
                 val bundle = Bundle()
                 bundle.putString("ARG_CARDID", cardId)
                 bundle.putString("ARG_CARDNAME", cardName)
                 fragment.arguments = bundle

                return   fragment
            }

        }

    }
    companion object {
        /**
         * REQUEST_BUY is the request code for the detail screen. The CONTENT_ values are the
         * states that updateEmptyState accepts.
         */
        const val REQUEST_BUY = 3478
        const val CONTENT_LOADED = 0
        const val CONTENT_LOADING = 1
        const val CONTENT_NO = 2
        const val CONTENT_ERROR = 3
    }
}
