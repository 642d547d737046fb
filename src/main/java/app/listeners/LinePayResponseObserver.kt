/*
 * Observes LiveData values for two screens, chosen by kind: 0 treats the value as a LINE Pay
 * response for a LinePayActivity, and any other kind passes it as a NetworkState to
 * ShopSearchResultFragment2. Target and value are both cast without checks, so a mismatched kind
 * throws ClassCastException.
 */
package app.listeners

import androidx.lifecycle.Observer
import app.ui.ShopSearchResultFragment2
import com.synera.cards.client.LinePayActivity
import com.synera.cards.client.models.LineResponse
import com.synera.cards.client.models.NetworkState

class LinePayResponseObserver(val target : Any, val kind : Int) : Observer<Any> {
    override fun onChanged(value: Any?) {
        when(kind){
            0 -> {
                val activity = target as LinePayActivity
                // A null value, or any code other than 200, starts no payment.
                val lineResponse = value as LineResponse?
                if (lineResponse != null && lineResponse.code == 200) {
                    // sandbox payments are opened through the web URI instead of the app URI
                    if(lineResponse.payment_app_uri?.contains("sandbox") == true){
                        activity.startLinePay(lineResponse.payment_web_uri)
                    }else{
                        activity.startLinePay(lineResponse.payment_app_uri)
                    }
                }
            }
            else -> (target as ShopSearchResultFragment2).handleNetworkState(value as NetworkState)
        }
    }
}
