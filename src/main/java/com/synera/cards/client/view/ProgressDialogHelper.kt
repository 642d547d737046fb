/*
 * Inflates a progress layout once and shows it as an AlertDialog with settable message text.
 * setMessage works before or after show, since it writes into the same inflated view the dialog
 * displays.
 */
package com.synera.cards.client.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.synera.cards.client.R

class ProgressDialogHelper(context: Context) {
    private val view: View =
        LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
    private val messageView: TextView =
        view.findViewById<TextView>(R.id.msg)
    private val builder: AlertDialog.Builder =
        AlertDialog.Builder(context)

    var dialog: Dialog? = null

    fun setMessage(message: String?) {
        messageView.text = message
    }

    fun show() {
        // A dialog is built and shown only once; later calls do nothing, even after it is
        // dismissed, because dialog stays set.
        if (dialog == null) {
            builder.setView(view)
            dialog = builder.create()
            dialog?.show()
        }
    }
}
