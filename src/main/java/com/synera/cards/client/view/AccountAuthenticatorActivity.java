package com.synera.cards.client.view;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.synera.cards.client.BaseAppActivity;

/**
 * AppCompat form of android.accounts.AccountAuthenticatorActivity, the base of the screens that
 * add the app's account. When the screen was started by the account authenticator (the intent
 * carries an AccountAuthenticatorResponse), finish() hands the result set by
 * setAccountAuthenticatorResult to that response, or reports a cancel when none was set.
 */
public class AccountAuthenticatorActivity extends BaseAppActivity {
    private AccountAuthenticatorResponse authenticatorResponse;
    private Bundle authenticatorResult;

    /**
     * The result for the account request, normally the account name and type of the account that
     * was added.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        authenticatorResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            authenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            if (authenticatorResult != null) {
                authenticatorResponse.onResult(authenticatorResult);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authenticatorResponse = null;
        }
        super.finish();
    }
}
