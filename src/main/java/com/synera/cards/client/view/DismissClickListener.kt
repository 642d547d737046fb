/*
 * Dismisses the held dialog fragment on any click of a view it is set on.
 */
package com.synera.cards.client.view

import android.view.View
import androidx.fragment.app.DialogFragment

class DismissClickListener(
        val fragment: DialogFragment
): View.OnClickListener{
    override fun onClick(v: View?) {
        fragment.dismiss()
    }
}
