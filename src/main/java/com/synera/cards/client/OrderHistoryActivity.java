/*
 * Hosts a card's order history and order detail in R.id.content_layout, backed by an
 * OrderHistoryViewmodel that is initialized with the card id. The card id and an optional order id
 * come from intent extras on first creation and from the saved state afterwards. The order id
 * decides whether the detail fragment or the list fragment is shown first. Selecting an order in
 * the list runs loadOrder, which loads that order into the view model and stacks the detail
 * fragment. While the activity lives, a broadcast receiver asks the view model to reload the order
 * whenever an "updateorderstatus" action arrives.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import app.adapter.OrderHistoryAdapter;
import app.ui.OrderDetailFragment;
import app.ui.OrderHistoryFragment;

import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.view.ToolAppActivity;

public class OrderHistoryActivity extends ToolAppActivity implements OrderHistoryAdapter.OnOrderSelectedListener {

    public static final int DEFAULT_FLAG = 0;

    private OrderHistoryViewmodel viewModel;
    BroadcastReceiver updateReceiver;

    private String cardId = "";
    private String orderId = null;
    /**
     * Set only from the launching intent, so a restored activity keeps false and the flag only
     * affects the first detail fragment.
     */
    private boolean showDialogOnLoad = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);

        // On first creation the values come from the launching intent, and "arg_orderid" is read
        // only when present, so orderId otherwise stays null. On restore they come from the keys
        // onSaveInstanceState writes.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            cardId = intent.getStringExtra("arg_cardid");
            if (intent.hasExtra("arg_orderid")) orderId = intent.getStringExtra("arg_orderid");
            showDialogOnLoad = intent.getBooleanExtra("arg_showdialog", false);
        } else {
            cardId = savedInstanceState.getString("arg_cardid");
            orderId = savedInstanceState.getString("arg_orderid", null);
        }

        viewModel = ViewModelProviders.of(this).get(OrderHistoryViewmodel.class);
        viewModel.init(this, this.cardId);
        // On restore the fragment manager recreates the fragments itself, so only the view model's
        // order has to be reloaded and no transaction runs.
        if (savedInstanceState != null && orderId != null) viewModel.LoadOrderWithId(orderId, this);

        // Fragments are added only on first creation, because adding them after a restore would
        // put a second copy over the recreated one.
        if (savedInstanceState == null) {
            if (orderId != null) {
                viewModel.LoadOrderWithId(orderId, this);
                OrderDetailFragment orderDetailFragment = new OrderDetailFragment();
                if (showDialogOnLoad) orderDetailFragment.markDialogShown();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, orderDetailFragment).commit();
            } else {
                OrderHistoryFragment orderHistoryFragment = new OrderHistoryFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.content_layout, orderHistoryFragment).commit();
            }
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads on restore. orderId is stored only once an order was
        // passed in or chosen, so a restored activity reloads that same order.
        outState.putString("arg_cardid", this.cardId);
        if (this.orderId != null) outState.putString("arg_orderid", this.orderId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void onDestroy() {
        // Unregistered here because each onResume registers a fresh receiver, and that receiver
        // stays live across pauses.
        if (this.updateReceiver != null) {
            unregisterReceiver(this.updateReceiver);
            this.updateReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected final void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("updateorderstatus");
        filter.addCategory(getString(R.string.account_authority));

        // drop the receiver of an earlier resume so only one stays registered
        if (this.updateReceiver != null) {
            unregisterReceiver(this.updateReceiver);
        }
        this.updateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (intent.getAction().contentEquals("updateorderstatus")) {
                    if (OrderHistoryActivity.this.viewModel != null) OrderHistoryActivity.this.viewModel.reloadOrder(context, "false");
                }
            }
        };
        registerReceiver(this.updateReceiver, filter);

        super.onResume();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back, with the same slide animation pair that
            // PhotoCardEdit.onBackPressed uses.
            onBackPressed();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void loadOrder(String orderId) {
        // Does nothing until the view model exists. orderId is recorded first so that saved state
        // reopens this order, and the transaction goes on the back stack so back returns to the
        // list fragment.
        if (viewModel != null) {
            this.orderId = orderId;
            viewModel.LoadOrderWithId(orderId, this);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, new OrderDetailFragment()).addToBackStack(null).commit();
        }
    }
}
