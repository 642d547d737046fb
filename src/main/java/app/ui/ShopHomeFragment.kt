/*
 * Shows one card's shop home screen as three order sections: a horizontal hot row, a horizontal
 * recommended row and a grid of all orders. A view model scoped to the fragment supplies the data.
 * onAttach reads the card arguments and builds the view model, onCreateView creates the adapters
 * and views, and setupLists binds layout managers, adapters and observers. Each new paged list
 * from the view model goes to the matching update method. Pull-to-refresh re-runs the view model's
 * init and then setupLists. Tapping an order opens its detail screen, or for hasTry orders runs an
 * OrderSearchTask whose result arrives in onOrderFound.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.OrderNgAdapter
import app.listener.OrderActionListener
import app.listeners.MoreClickListener
import app.task.OrderSearchTask
import com.synera.cards.client.LongRouteActivity
import com.synera.cards.client.OrderDetailActivity
import com.synera.cards.client.R
import com.synera.cards.client.models.Order
import com.synera.cards.client.models.ShopHomeViewmodel
import com.synera.cards.client.models.ShopHomeViewmodelFactory
import com.synera.cards.client.newhome.ShopList
import com.synera.cards.client.newhome.ShopSearch
import com.synera.cards.client.view.GridSpacingItemDecoration
import com.synera.cards.client.view.NestedGridLayoutManager

class ShopHomeFragment : AnalyticsFragment(),OrderSearchTask.OrderSearchListener {
    companion object Factory{
        /**
         * The bundle keys must match the ones onAttach reads back, and both values must be present
         * because onAttach casts them to non-null String.
         */
        fun newInstance(cardName:String,cardId: String):ShopHomeFragment{
            val f=ShopHomeFragment()
            val b=Bundle()
            b.putString("ARG_CARDID",cardId)
            b.putString("ARG_CARDNAME",cardName)
            f.arguments=b
            return f
        }
        const val DEFAULT_POSITION = 0
    }
    private lateinit var mCardId:String
    private lateinit var mViewModel: ShopHomeViewmodel
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var mHotAdapter:OrderNgAdapter
    private lateinit var mRemAdapter:OrderNgAdapter
    private lateinit var mAllAdapter:OrderNgAdapter
    private lateinit var hotlist: RecyclerView
    private lateinit var recommendedlist: RecyclerView
    private lateinit var alllist: RecyclerView
    private lateinit var hotmore:TextView
    private lateinit var hotlabel:TextView
    private lateinit var recommendmore:TextView
    private lateinit var recommendlabel:TextView
    private lateinit var allmore:TextView
    private var gridDecor:GridSpacingItemDecoration?=null
    /**
     * Public map whose entries last only for the current view; it is emptied in onDestroyView.
     */
    val cache = mutableMapOf<Any, Any>()

    /**
     * Reused scratch rectangle for onScrollChanged, so scrolling allocates no new Rect.
     */
    private val hitrect = Rect()

    /**
     * The three search launchers differ only in the keyword extra passed to ShopSearch; each reads
     * mCardId, so they work only after onAttach has run with a ShopList host.
     */
    fun openHotSearch() {
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg", mCardId)
        intent.putExtra("kerword_arg", "#hot")
        startActivity(intent)
    }

    fun openRecommendedSearch() {
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg", mCardId)
        intent.putExtra("kerword_arg", "#recommended")
        startActivity(intent)
    }

    fun openAllSearch() {
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg", mCardId)
        intent.putExtra("kerword_arg", "#*")
        startActivity(intent)
    }

    /**
     * Runs on every view creation and every refresh, so each step here is written to be repeatable
     * on the same views.
     */
    private fun setupLists() {
        val hotLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val recommendedLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val metrics = context!!.resources.displayMetrics
        // Column count for the all-orders grid, one column per 124 dp after an 8 dp margin; for
        // example 1080 px at density 2.625 is about 411.4 dp, (411.4 - 8) / 124 is about 3.25, and
        // toInt gives 3 columns.
        val dpWidth = ((metrics.widthPixels / metrics.density) - 8.0f) / 124.0f
        val allLayoutManager = NestedGridLayoutManager(context, dpWidth.toInt())
        hotlist.layoutManager = hotLayoutManager
        recommendedlist.layoutManager = recommendedLayoutManager
        // The decoration is created on the first call and kept across later calls. On later calls
        // the old instance is removed before it is added again below, so spacing is not applied
        // twice.
        val decor = gridDecor
        if (decor == null)
            gridDecor = GridSpacingItemDecoration(context, dpWidth.toInt(), 4)
        else
            alllist.removeItemDecoration(decor)
        alllist.layoutManager = allLayoutManager
        // Nested scrolling starts off here; onScrollChanged later switches it on or off by whether
        // the all section's "more" label is visible.
        alllist.isNestedScrollingEnabled = false
        alllist.addItemDecoration(gridDecor!!)
        hotlist.adapter = mHotAdapter
        recommendedlist.adapter = mRemAdapter
        alllist.adapter = mAllAdapter
        // Clearing the existing observers first keeps one observer per stream when setupLists is
        // called again on refresh.
        mViewModel.orderHot.removeObservers(viewLifecycleOwner)
        mViewModel.orderRecommend.removeObservers(viewLifecycleOwner)
        mViewModel.orderAll.removeObservers(viewLifecycleOwner)
        mViewModel.orderHot.observe(viewLifecycleOwner) { updateHotList(it) }
        mViewModel.orderRecommend.observe(viewLifecycleOwner) { updateRecommendedList(it) }
        mViewModel.orderAll.observe(viewLifecycleOwner) { updateAllList(it) }
    }

    fun refreshData() {
        // A refresh before onAttach has built the view model does nothing.
        if (::mViewModel.isInitialized) {
            context?.let { mViewModel.init(it) }
            setupLists()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a ShopList host gets mCardId and mViewModel set. setupLists, called from
        // onCreateView, reads mViewModel, so this fragment needs a ShopList host.
        if (context is ShopList) {
            mCardId=requireArguments().get("ARG_CARDID") as String
            val cardName=requireArguments().get("ARG_CARDNAME") as String
            val factory= ShopHomeViewmodelFactory(cardName,mCardId)
            // The provider is keyed to this fragment, so a reattach to the same fragment reuses
            // the existing view model, and init runs on it again.
            mViewModel=ViewModelProvider(this,factory)[ShopHomeViewmodel::class.java]
            mViewModel.init(context)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cache.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_shop_home, container, false)
        // All three adapters send clicks to handleOrderClick. The all-orders adapter is
        // additionally switched to its width layout.
        mHotAdapter = OrderNgAdapter(context, object : OrderActionListener {
            override fun onOrderClick(order: Order) {
                handleOrderClick(order)
            }

            override fun onTry(order: Order) {

            }
        })
        mAllAdapter = OrderNgAdapter(context, object : OrderActionListener {
            override fun onOrderClick(order: Order) {
                handleOrderClick(order)
            }

            override fun onTry(order: Order) {
                TODO("not implemented")
            }
        })
        mAllAdapter.useWidthLayout()
        mRemAdapter = OrderNgAdapter(context, object : OrderActionListener {
            override fun onOrderClick(order: Order) {
                handleOrderClick(order)
            }

            override fun onTry(order: Order) {
                TODO("not implemented")
            }
        })
        hotlist = view.findViewById(R.id.hot_list)
        recommendedlist = view.findViewById(R.id.recommended_list)
        alllist = view.findViewById(R.id.all_list)
        hotmore = view.findViewById(R.id.hot_label_more)
        recommendmore = view.findViewById(R.id.recommended_label_more)
        allmore = view.findViewById(R.id.all_label_more)
        hotlabel = view.findViewById(R.id.hotlabel)
        recommendlabel = view.findViewById(R.id.recommendedlabel)
        val allLabel: TextView = view.findViewById(R.id.alllabel)
        swipe = view.findViewById(R.id.swipe_container)
        swipe.setColorSchemeColors(resources.getColor(R.color.accent))
        // The listener is given this fragment so that scroll changes can reach onScrollChanged.
        view.findViewById<NestedScrollView>(R.id.scroll).setOnScrollChangeListener(ScrollListener(this))
        swipe.setOnRefreshListener { refreshData() }
        hotmore.setOnClickListener(ForwardingClickListener(this))
        // The two "more" listeners differ only in the index passed, 1 for recommended and 2 for
        // all.
        recommendmore.setOnClickListener(MoreClickListener(this, 1))
        allmore.setOnClickListener(MoreClickListener(this, 2))
        setupLists()
        return view
    }

    fun onScrollChanged(v: androidx.core.widget.NestedScrollView) {
        // getHitRect fills hitrect, and then getLocalVisibleRect overwrites it and returns whether
        // any part of allmore is on screen. The grid scrolls on its own only while that label is
        // hidden.
        v.getHitRect(hitrect)
        alllist.isNestedScrollingEnabled = !allmore.getLocalVisibleRect(hitrect)
    }

    fun handleOrderClick(order:Order){
        // hasTry orders are looked up asynchronously with this fragment as the listener, so the
        // result comes back through onOrderFound. Other orders go straight to the detail screen
        // for a result.
        if(order.hasTry){
            val cardProductId=order.credit_product_id
            OrderSearchTask(context, this, mCardId, cardProductId).execute(0)
        }
        else {
            val intent = Intent(context, OrderDetailActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("product", order)
            intent.putExtras(bundle)
            startActivityForResult(intent, ShopSearchResultFragment2.REQUEST_BUY)
        }
    }

    /**
     * Opens LongRouteActivity with the found order, the full result list and that order's
     * position, so the screen can start at that item.
     */
    override fun onOrderFound(order:Order,data: java.util.ArrayList<Order>,position: Int) {
        val intent = Intent(context, LongRouteActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("product", order)
        bundle.putSerializable("products", data)
        bundle.putInt("position", position)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun updateHotList(newList: PagedList<Order>) {
        mHotAdapter.submitList(newList)
        // Any section's data arriving ends a pull-to-refresh spinner.
        if(swipe.isRefreshing)
            swipe.isRefreshing=false
        // An empty list hides the whole section, including its label and "more" link, instead of
        // showing an empty row.
        if (newList.size > 0) {
            hotlist.visibility=View.VISIBLE
            hotmore.visibility=View.VISIBLE
            hotlabel.visibility = View.VISIBLE
        } else {
            hotlist.visibility=View.GONE
            hotmore.visibility=View.GONE
            hotlabel.visibility = View.GONE
        }
    }

    fun updateRecommendedList(newList: PagedList<Order>) {
        mRemAdapter.submitList(newList)
        if(swipe.isRefreshing)
            swipe.isRefreshing=false
        if (newList.size > 0) {
            recommendedlist.visibility=View.VISIBLE
            recommendmore.visibility=View.VISIBLE
            recommendlabel.visibility = View.VISIBLE
        } else {
            recommendedlist.visibility=View.GONE
            recommendmore.visibility=View.GONE
            recommendlabel.visibility = View.GONE
        }
    }

    fun updateAllList(newList: PagedList<Order>) {
        // For fewer than 10 items the grid is set to match width and wrap its height. Larger lists
        // leave the layout parameters unchanged.
        if(newList.size < 10){
            val params = alllist.layoutParams
            params.width=ViewGroup.LayoutParams.MATCH_PARENT
            params.height=ViewGroup.LayoutParams.WRAP_CONTENT
            alllist.layoutParams = params
        }
        mAllAdapter.submitList(newList)
        swipe.isRefreshing=false
        if(swipe.isRefreshing)
            swipe.isRefreshing=false
    }
}
