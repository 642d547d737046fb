/*
 * Dialog button handler that closes CreditCardActivity with RESULT_OK and an empty result Intent,
 * whichever button was pressed.
 */
package com.synera.cards.client

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

class CreditCardResultListener(private val activity: CreditCardActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val resultData = Intent()
        activity.setResult(Activity.RESULT_OK, resultData)
        activity.finish()
    }
}
