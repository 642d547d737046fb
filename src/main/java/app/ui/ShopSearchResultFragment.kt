/*
 * Lists shop categories for one card and opens a search screen for the chosen category. onAttach
 * reads the card id from the fragment arguments before onCreateView uses it to initialise a
 * fragment-scoped view model. The view model's category LiveData drives updateList, which switches
 * between the list and an empty view and ends any pull-to-refresh. A refresh only re-runs the view
 * model's init with the same card id.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.ShopCategoryAdapter
import com.synera.cards.client.R
import com.synera.cards.client.models.ShopCategory
import com.synera.cards.client.models.ShopCategoryViewmodel
import com.synera.cards.client.newhome.ShopSearch
import com.synera.cards.client.view.GridSpacingItemDecoration

class ShopSearchResultFragment : AnalyticsFragment() {
    private lateinit var cardId: String
    private lateinit var list : RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var emptyView: View
    private lateinit var viewModel: ShopCategoryViewmodel
    private lateinit var shopAdapter: ShopCategoryAdapter
    /**
     * The search screen receives the card id and the category's name and id under these extra
     * keys, so the receiving activity must read the same keys.
     */
    private fun openCategory(category: ShopCategory){
        startActivity(Intent(context, ShopSearch::class.java).apply {
            putExtra("card_arg", cardId)
            putExtra("catname_arg", category.name)
            putExtra("catid_arg", category.id)
        })
    }

    private fun updateList(categories: MutableList<ShopCategory>?) {
        // Null and empty lists both show the empty view. Refreshing is stopped in both branches,
        // so a pull-to-refresh ends whenever a result arrives.
        if(categories.isNullOrEmpty()){
            swipeRefresh.isRefreshing = false
            emptyView.visibility = View.VISIBLE
            list.visibility = View.GONE
        }else{
            emptyView.visibility = View.GONE
            list.visibility = View.VISIBLE
            shopAdapter.setCategories(categories)
            if (swipeRefresh.isRefreshing){
                swipeRefresh.isRefreshing = false
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the fragment has no arguments, or if ARG_CARDID is missing or not a String.
        cardId = requireArguments().get("ARG_CARDID") as String
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialogView = inflater.inflate(R.layout.fragment_shop_search_result, container, false)
        emptyView = dialogView.findViewById(R.id.empty)
        val emptyText: TextView = dialogView.findViewById(R.id.nocontent_text)
        emptyText.setText(R.string.no_category)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        swipeRefresh = dialogView.findViewById(R.id.swipe_container)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.accent))
        swipeRefresh.setOnRefreshListener {
            reloadCategories();
        }
        // Scoped to this fragment, so the same view model comes back after the view is recreated;
        // init is still called on every onCreateView.
        viewModel = ViewModelProvider(this).get(ShopCategoryViewmodel::class.java)

        viewModel.init(context, cardId)
        shopAdapter = ShopCategoryAdapter(context) { category -> openCategory(category) }
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // updateList only runs while the current views exist.
        viewModel.getCategory().observe(viewLifecycleOwner) { categories -> updateList(categories) }
        list = dialogView.findViewById(R.id.list)
        list.layoutManager = layoutManager
        list.adapter = shopAdapter
        // 8 dp between rows (one column), converted to pixels by the decoration.
        val spaceItemDecoration = GridSpacingItemDecoration(context, 1, 8)
        list.addItemDecoration(spaceItemDecoration)
        return dialogView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Nothing is returned here; the list changes only when the LiveData observed in onCreateView
     * emits.
     */
    private fun reloadCategories() {
        viewModel.init(context, cardId)
    }
}
