package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.fragments.CardlistFragment;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.providers.CardProvider;

import app.adapter.CardNavigationAdapter;
import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.QrCodeGenerator;

/**
 * The home after sign-in: my cards (CardlistFragment) under a category spinner, with search, the
 * card store, news, my QR, settings and sign-out in the menu. A chosen card opens
 * CardHomeActivity. The list follows the sync broadcasts; sign-out (here, in settings or forced)
 * returns to WelcomeActivity.
 */
public class MycardsActivity extends BaseAppActivity implements CardlistFragment.OnCardsSelectedListener {
    /** Set while the list must not show its pull-to-refresh spinner (the sync still runs). */
    public boolean suppressRefreshIndicator = false;
    public MycardsActivity context;
    private ProgressDialog progressDialog;
    private CardlistFragment cardlistFragment;
    private CardNavigationAdapter navigationAdapter;
    private ConsentViewmodel consentViewModel;
    private BroadcastReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_mycards);

        if (savedInstanceState == null) {
            cardlistFragment = new CardlistFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.mycards_content, cardlistFragment, "cardlist").commit();
        } else {
            cardlistFragment = (CardlistFragment) getSupportFragmentManager().findFragmentByTag("cardlist");
        }

        navigationAdapter = new CardNavigationAdapter(this, getString(R.string.app_name));
        Spinner categories = (Spinner) findViewById(R.id.mycards_category);
        categories.setAdapter(navigationAdapter);
        categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                navigationAdapter.setSelectedPosition(position);
                if (cardlistFragment != null && cardlistFragment.getView() != null) {
                    cardlistFragment.setCatId(navigationAdapter.getCategory(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Consent asked for after the version check is answered here: approved starts a sync,
        // refused signs out.
        consentViewModel = new ConsentViewmodel();
        consentViewModel.setModeVersion();
        consentViewModel.getProgressStatus().observe(this, new MycardsLoadingObserver(this));
        consentViewModel.getResponse().observe(this, value -> {
            if (value != null && value == 1) {
                new CardApi(this, ApiConfig.CARD_API).requestSync();
            } else if (value != null && value == 2) {
                removeAccounts();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.synera.cards.client.DATA_UPDATED");
        filter.addAction("com.synera.cards.client.category.DATA_UPDATE_FAIL");
        filter.addAction("com.synera.cards.client.LOGOUT");
        filter.addAction(getString(R.string.action_logout));
        filter.addAction("update_consent");
        filter.addCategory(getString(R.string.account_authority));
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onUpdate(intent.getAction());
            }
        };
        registerReceiver(updateReceiver, filter);

        if (AccountManager.get(this).getAccountsByType(getString(R.string.account_type)).length == 0) {
            openWelcome();
        } else if (!ContextUtils.getConsentComplete(this)) {
            startActivityForResult(new Intent(this, ConsentActivity.class), 11201);
        }
    }

    @Override
    protected void onPause() {
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dismisProgress();
        super.onDestroy();
    }

    final void onUpdate(String action) {
        if (action.contentEquals("com.synera.cards.client.DATA_UPDATED")) {
            navigationAdapter.refresh();
            if (cardlistFragment != null && cardlistFragment.getView() != null) {
                cardlistFragment.stopRefreshing();
                cardlistFragment.refreshAdapter();
                cardlistFragment.showEmptyState();
            }
        } else if (action.contentEquals("com.synera.cards.client.category.DATA_UPDATE_FAIL")) {
            if (cardlistFragment != null) {
                cardlistFragment.stopRefreshing();
            }
        } else if (action.contentEquals("com.synera.cards.client.LOGOUT")) {
            openWelcome();
        } else if (action.contentEquals(getString(R.string.action_logout))) {
            removeAccounts();
        } else if (action.contentEquals("update_consent") && !ContextUtils.getConsentComplete(this)) {
            startActivityForResult(new Intent(this, ConsentActivity.class), 11201);
        }
    }

    /** Removing the account runs the authenticator's sign-out; its LOGOUT broadcast comes back here. */
    final void removeAccounts() {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType(getString(R.string.account_type));
        for (Account account : accounts) {
            am.removeAccount(account, null, null);
        }
    }

    final void openWelcome() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCardSelected(int onlineStatus, String cardId, boolean isLocal, boolean showUsing) {
        Intent intent = new Intent(this, CardHomeActivity.class);
        intent.putExtra("card_id", cardId);
        intent.putExtra("onlinestatus", onlineStatus);
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
    }

    /** Opens the profile page of the signed-in user (the list's "complete your profile" banner). */
    public void openProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("uid", QrCodeGenerator.getAccountIds(this)[0]);
        startActivityForResult(intent, 100);
    }

    public void createProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.MSG_WAITING));
        }
    }

    public void dismisProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mycards, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                cardlistFragment.setSuggest(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                cardlistFragment.setSuggest(newText);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_store) {
            startActivity(new Intent(this, StoreActivity.class));
            return true;
        } else if (id == R.id.action_new_photo_card) {
            // A new photo card starts as a local "TMP" row in the app's default category; PhotoCardEdit fills it
            // and the next sync uploads it (CardSyncer).
            String cardId = "TMP" + System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("card_id", cardId);
            values.put("card_type", 1);
            values.put("status", "A");
            values.put("cat_id", 8);
            values.put("category", "others");
            values.put("created", System.currentTimeMillis() / 1000);
            getContentResolver().insert(CardProvider.CARDS_URI, values);
            startActivity(new Intent(this, PhotoCardEdit.class).putExtra("card_id", cardId));
            return true;
        } else if (id == R.id.action_news) {
            startActivity(new Intent(this, NewsActivity.class));
            return true;
        } else if (id == R.id.action_myqr) {
            startActivity(new Intent(this, MyqrActivity.class));
            return true;
        } else if (id == R.id.action_settings) {
            startActivityForResult(new Intent(this, PreferencesActivity.class), 300);
            return true;
        } else if (id == R.id.action_logout) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_signing_out)
                    .setPositiveButton(R.string.yes, new LogoutDialogListener(this))
                    .setNegativeButton(R.string.no, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings report a sign-out with "signed_out".
        if (requestCode == 300 && data != null && data.getBooleanExtra("signed_out", false)) {
            openWelcome();
        }
    }
}
