/*
 * Logout confirmation handler. It shows a progress dialog, logs out of Facebook, removes each
 * account of the app's account type from the account manager, then cancels the progress dialog.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;

final class LogoutDialogListener implements DialogInterface.OnClickListener {
    final MycardsActivity activity;

    LogoutDialogListener(MycardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Dialog progressDialog = ProgressDialog.show(activity.context, "", activity.getString(R.string.logout_progress));
        LoginManager.getInstance().logOut();
        AccountManager am = AccountManager.get(activity.context);
        Account[] accounts = am.getAccountsByType(activity.getResources().getString(R.string.account_type));
        for (int i = 0; i < accounts.length; i++) {
            // removeAccount is started with no callback or handler, so the loop does not wait for
            // the removals to finish before the progress dialog is cancelled.
            am.removeAccount(accounts[i], null, null);
        }
        progressDialog.cancel();
    }
}
