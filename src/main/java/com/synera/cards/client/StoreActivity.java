package com.synera.cards.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.client.view.ToolAppActivity;

import app.task.OnlineCardTask;
import app.ui.StoreFragment;
import app.util.ContextUtils;

/**
 * The card store: hosts StoreFragment (featured cards, "show all" pages, keyword search). A card
 * the user holds opens its page in WebActivity; another card is loaded by OnlineCardTask and shown
 * in InformationActivity, where it can be joined. An SMS payment started from the store waits here
 * for the confirming SMS.
 */
public class StoreActivity extends ToolAppActivity implements StoreFragment.OnlineCardListener, OnlineCardTask.OnlineDescriptionListener {
    private ProgressDialog progressDialog;
    private PaymentReceiver paymentReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.store_container, new StoreFragment(), "featurefragment").commit();
        }
    }

    @Override
    protected void onDestroy() {
        dismisProgress();
        if (paymentReceiver != null) {
            unregisterReceiver(paymentReceiver);
            paymentReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Waits for the SMS that confirms the payment of the card's subscription. */
    public void startPayment(String cardId, String type, String mobile) {
        if (paymentReceiver != null) {
            unregisterReceiver(paymentReceiver);
        }
        paymentReceiver = new PaymentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(paymentReceiver, filter);
    }

    @Override
    public void createProgress() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.onlinecard_progress));
    }

    @Override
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
    public void onLoaded(String cardId, boolean subscribed, boolean self, String cardName, OnlineCard card) {
        if (subscribed) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("extra.id", cardId);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, InformationActivity.class);
            intent.putExtra("cardid", cardId);
            if (card != null) {
                intent.putExtra("onlinestatus", card.onlineStatus);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onLoadFailed(String cardId, String cardName, ResultResponse response) {
        ContextUtils.showAlert(this, response.msg);
    }
}
