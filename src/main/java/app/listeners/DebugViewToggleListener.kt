package app.listeners

import android.view.View
import android.widget.CompoundButton
import com.synera.cards.client.DebugActivity

class DebugViewToggleListener(val activity : DebugActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The four mock-login fields are visible only while the switch is checked. GONE also frees
        // their layout space.
        if(isChecked){
            activity.uid_view.visibility = View.VISIBLE
            activity.uuid_view.visibility = View.VISIBLE
            activity.token_view.visibility = View.VISIBLE
            activity.username_view.visibility = View.VISIBLE
        }else{
            activity.uid_view.visibility = View.GONE
            activity.uuid_view.visibility = View.GONE
            activity.token_view.visibility = View.GONE
            activity.username_view.visibility = View.GONE
        }
    }
}
