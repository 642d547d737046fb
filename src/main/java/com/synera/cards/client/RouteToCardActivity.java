/*
 * Routes an incoming link. If an account of the app's type exists and the intent's data URI has a
 * last path segment, it opens WebActivity with that segment as extra.id. With no account it opens
 * WelcomeActivity. It always finishes itself.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RouteToCardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("route","in");
        Intent intent = getIntent();
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(getResources().getString(R.string.account_type));
        if (accounts.length > 0) {
            if (intent != null && intent.getData() != null && intent.getData().getLastPathSegment() != null) {
                String id = intent.getData().getLastPathSegment();
                Intent i = new Intent(this, WebActivity.class);
                // replace removes every OL in the id, not only a leading one; OL171 becomes 171.
                id = id.replace("OL", "");
                i.putExtra("extra.id", id);
                startActivity(i);
            }
        }else{
            startActivity(new Intent(this,WelcomeActivity.class));
        }

        finish();
    }
}
