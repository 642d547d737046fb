/*
 * Runs when sign-out is confirmed in the settings dialog. It shows a progress dialog, logs out of
 * the Facebook login session, and removes every account of the app's account type from
 * AccountManager. removeAccount gets no callback, so the dialog is cancelled once the removals are
 * requested, not when they finish.
 */
package app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import com.synera.cards.client.R;

final class LogoutClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment settings;

    LogoutClickListener(SettingsFragment settingsFragment) {
        this.settings = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Dialog progress =
                ProgressDialog.show(
                        settings.activity, "", settings.getString(R.string.logout_progress));
        LoginManager.getInstance().logOut();
        AccountManager accountManager = AccountManager.get(settings.activity);
        Account[] accounts = accountManager.getAccountsByType(settings.getResources().getString(R.string.account_type));
        for (int i = 0; i < accounts.length; i++) {
            accountManager.removeAccount(accounts[i], null, null);
        }
        progress.cancel();
    }
}
