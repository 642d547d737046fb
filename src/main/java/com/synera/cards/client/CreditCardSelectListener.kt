/*
 * Dialog handler that reads the shared ObjectRef at click time and passes its card to selectCard;
 * a null value does nothing.
 */
package com.synera.cards.client

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class CreditCardSelectListener(private val selectedCard: Ref.ObjectRef<String?>,
                               private val activity: CreditCardActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        selectedCard.element?.let {
            activity.selectCard(it)
        }
    }
}
