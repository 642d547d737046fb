package com.synera.cards.client.view

import android.view.View

/**
 * Dismisses the fragment on any click, whichever view was clicked.
 */
class DismissClickListener(
        val fragment: BaseDialogFragment
): View.OnClickListener{
    override fun onClick(v: View?) {
        fragment.dismiss()
    }
}
