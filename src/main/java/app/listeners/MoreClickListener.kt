package app.listeners

import android.view.View
import app.ui.ShopHomeFragment

/**
 * The "more" labels of the shop home: which selects the list, 1 the recommended products and 2
 * all products. Each opens the product search for that list.
 */
class MoreClickListener(val fragment: ShopHomeFragment, val which: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (which) {
            1 -> fragment.openRecommendedSearch()
            2 -> fragment.openAllSearch()
        }
    }
}
