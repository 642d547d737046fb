package app.listeners

import android.view.View
import app.adapter.CheckoutAdapter

/**
 * Clicks on a cart row of the checkout list: action 1 (the quantity) opens the dialog to type a
 * new quantity.
 */
class QuantityClickListener(val holder: CheckoutAdapter.OrderViewHolder, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            1 -> CheckoutAdapter.OrderViewHolder.showQuantityDialog(holder)
        }
    }
}
