package util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * A spinner over the screen while a request runs. It cannot be cancelled by the user; the screen
 * hides it when the reply arrives. The last one made for a screen can be found again with of().
 */
class LoadingDialog(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ProgressBar(context))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        dialogs[context] = WeakReference(this)
    }

    companion object {
        private val dialogs = WeakHashMap<Context, WeakReference<LoadingDialog>>()

        fun of(context: Context): LoadingDialog? = dialogs[context]?.get()
    }
}
