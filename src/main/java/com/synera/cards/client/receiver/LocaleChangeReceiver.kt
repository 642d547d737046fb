/*
 * On a system locale change, marks a new sync through ContextUtils and stores the current language
 * under the "oldlocale" key in the default shared preferences.
 */
package com.synera.cards.client.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import app.util.ContextUtils

class LocaleChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The !! throws a NullPointerException when the intent carries no action.
        val isLocaleChanged: Boolean = action?.contentEquals(Intent.ACTION_LOCALE_CHANGED)!!
        if (isLocaleChanged) {
            ContextUtils.setNewSync(context, true)
            val newLocale = ContextUtils.getLanguage2(context)
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPreferences.edit()
            editor.putString("oldlocale", newLocale)
            // commit writes synchronously, so the value is stored before onReceive returns.
            editor.commit()
        }
    }
}
