/*
 * Reuses the registration screen, pointing its url at the forgot-password endpoint with the device
 * language as locale before the inherited onCreate runs.
 */
package com.synera.cards.client;

import android.os.Bundle;

import java.util.Locale;

import app.config.ApiConfig;

public class ForgotPasswordActivity extends RegisterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String lang = Locale.getDefault().getLanguage();
        this.url = ApiConfig.FORGOT_PASSWORD_URL + "&locale=" + lang;

		super.onCreate(savedInstanceState);
    }
}
