package app.listeners

import android.content.DialogInterface
import com.synera.cards.client.LinePayActivity

class LinePayIdClickListener(val id : String?, val activity : LinePayActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // When id is null the click opens nothing.
        if(id!=null){
            activity.openOrderHistory(id)
        }
    }
}
