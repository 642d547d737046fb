/*
 * Shows the uid, uuid, token and username input rows on the debug screen while the switch is
 * checked, and hides them otherwise. It uses GONE rather than INVISIBLE, so the hidden rows take
 * no layout space.
 */
package app.listeners

import android.view.View
import android.widget.CompoundButton
import com.synera.cards.client.DebugActivity

class DebugViewToggleListener(val activity : DebugActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if(isChecked){
            activity.uidLayout.visibility = View.VISIBLE
            activity.uuidLayout.visibility = View.VISIBLE
            activity.tokenLayout.visibility = View.VISIBLE
            activity.usernameLayout.visibility = View.VISIBLE
        }else{
            activity.uidLayout.visibility = View.GONE
            activity.uuidLayout.visibility = View.GONE
            activity.tokenLayout.visibility = View.GONE
            activity.usernameLayout.visibility = View.GONE
        }
    }
}
