package app.listeners

import android.content.DialogInterface
import com.synera.cards.client.LinePayActivity
import kotlin.jvm.internal.d0_2

class LinePayIdClickListener(val id : d0_2, val activity : LinePayActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // When id.a is null the click opens nothing. A non-null value must be a String or the cast
        // throws.
        if(id.a!=null){
            activity.openOrderHistory(id.a as String)
        }
    }
}
