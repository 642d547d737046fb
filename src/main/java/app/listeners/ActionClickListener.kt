/*
 * Routes clicks from two screens through one listener chosen by an integer code: code 0 forwards
 * to the booking screen's time-text handler, and any other code saves the debug screen's settings.
 * The debug path stores the entered URLs, app id and shop flag in the "debugconfig" preferences
 * and updates ApiConfig. It then either installs a mock account and turns on its sync, when the
 * mock switch is on, or schedules WelcomeActivity and ends the process.
 */
package app.listeners

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.util.ContextUtils
import com.synera.cards.client.BookingManagingActivity
import com.synera.cards.client.DebugActivity
import com.synera.cards.client.R
import com.synera.cards.client.WelcomeActivity
import app.config.ApiConfig

/**
 * The activity must match the action: 0 needs a BookingManagingActivity and any other value a
 * DebugActivity, or the cast in onClick throws ClassCastException.
 */
class ActionClickListener(val activity : FragmentActivity, val action : Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action){
            0 -> BookingManagingActivity.onTimeTextClick(activity as BookingManagingActivity, v)
            else -> {
                with(activity as DebugActivity) {
                    // Each field gets its own edit, and commit() writes synchronously, so every
                    // value is stored before the next step runs.
                    context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit().apply {
                        putString("baseurl", url.text.toString())
                        commit()
                    }
                    context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit().apply {
                        putString("clientbaseurl", homeurl.text.toString())
                        commit()
                    }
                    context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit().apply {
                        putString("baseloginurl", loginurl.text.toString())
                        commit()
                    }
                    // Both calls pass ApiConfig.baseUrl before it is reassigned, so clientJsonUrl
                    // is built from the same inputs as the new baseUrl; a result of X/ yields
                    // X/clientjson.
                    ApiConfig.clientJsonUrl = "${ContextUtils.getBaseUrl(this, ApiConfig.baseUrl)}clientjson"
                    ApiConfig.baseUrl = ContextUtils.getBaseUrl(this, ApiConfig.baseUrl)
                    // homeUrl takes the field text unchanged, without passing through getBaseUrl.
                    ApiConfig.homeUrl = homeurl.text.toString()


                    context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit().apply {
                        putString("debugappid", shopid.text.toString())
                        commit()
                    }
                    context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit().apply {
                        putBoolean("debugisshop", isshop.isChecked)
                        commit()
                    }
                    // With the mock switch on, a fake signed-in account is set up in this process;
                    // otherwise the app is restarted.
                    if (ismock.isChecked) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .apply {
                                putString("muuid", uuidInput.text.toString())
                                commit()
                            }
                        val token = this.tokenInput.text.toString()
                        val username = this.usernameInput.text.toString()
                        val uid = this.uidInput.text.toString()
                        val accountType = activity.getString(R.string.account_type)
                        val account = Account(
                            username,
                            accountType
                        )
                        val mAccountManager = AccountManager.get(activity)
                        // An empty token is not passed to setToken, though it is still stored as
                        // account data below.
                        if (!token.isNullOrEmpty()) ContextUtils.setToken(activity, token)
                        var accounts = AccountManager.get(activity).accounts
                        // Requests removal of every other account of this app's type, so the mock
                        // account is the only one left.
                        for (i in accounts.indices) {
                            // Account equality compares name and type, so an existing account with
                            // the entered username is kept; removeAccount with no callback only
                            // starts the removal.
                            if (accounts.get(i).type.intern()
                                    .contentEquals(activity.getString(R.string.account_type))
                                && accounts.get(i) != account
                            )
                                AccountManager.get(activity)
                                    .removeAccount(accounts.get(i), null, null)
                        }
                        // The keys match AccountManager's standard result keys for account name,
                        // account type, caller uid, password and auth token.
                        val loginBundle = Bundle().apply {
                            putString("authAccount", account.name)
                            putString("accountType", account.type)
                            putString("callerUid", uid)
                            putString("password", "")
                            putString("authtoken", token)
                        }
                        // addAccountExplicitly returns false if the account already exists; the
                        // setUserData calls below still write the token and uid to it.
                        mAccountManager.addAccountExplicitly(account, "", loginBundle)
                        setAccountAuthenticatorResult(loginBundle)

                        mAccountManager.setUserData(account, "token", token)
                        mAccountManager.setUserData(account, "uid", uid)
                        // Sync for the app's authority is enabled globally and for this account;
                        // addPeriodicSync takes seconds, so 1000 means roughly every 16.7 minutes.
                        ContentResolver.setIsSyncable(account, activity.getString(R.string.account_authority), 1)
                        ContentResolver.setMasterSyncAutomatically(true)
                        ContentResolver.setSyncAutomatically(account, activity.getString(R.string.account_authority), true)
                        ContentResolver.addPeriodicSync(
                            account, activity.getString(R.string.account_authority), Bundle(),
                            1000L
                        )
                    } else {
                        // FLAG_CANCEL_CURRENT with request code 12 replaces any earlier pending
                        // intent that has the same code.
                        val intent = Intent(activity.applicationContext, WelcomeActivity::class.java)
                        val mPendingIntent = PendingIntent.getActivity(
                            activity.applicationContext,
                            12,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                        var mgr = activity.applicationContext.getSystemService(
                            Context.ALARM_SERVICE
                        ) as AlarmManager
                        // The alarm fires 100 ms from now and relaunches WelcomeActivity after
                        // System.exit(0) has ended the process.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
                        System.exit(0)
                    }
                }
            }
        }
    }
}
