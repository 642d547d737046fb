/*
 * Hosts the checkout flow for one card. The card id, name and canChange come from the intent or
 * saved state, an OrderNGViewmodel is initialised for the card, and a fragment is added to the
 * content container. canChange picks CheckoutFragment, which also triggers a cart update, or
 * ReviewCheckoutFragment otherwise.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import app.ui.CheckoutFragment;
import app.ui.ReviewCheckoutFragment;

import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.view.ToolAppActivity;

public class CheckoutActivity extends ToolAppActivity {

    public static final int NO_RESULT = 0;

    private String cardId;
    private String cardName;
    OrderNGViewmodel viewModel;
    private boolean canChange= true;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        if (savedInstanceState != null){
            cardId = savedInstanceState.getString("cardid");
            cardName = savedInstanceState.getString("cardname");
            canChange = savedInstanceState.getBoolean("canchange");
        }
        else {
            Intent intent = getIntent();
            cardId = intent.getStringExtra("cardid");
            cardName = intent.getStringExtra("cardname");
            // Defaults to true when the launching intent leaves it out.
            canChange = intent.getBooleanExtra("canchange", true);
        }

        // The shared instance from getInstance is preferred; the activity-scoped provider is used
        // only when that returns null.
        viewModel = OrderNGViewmodel.getInstance();
        if(viewModel==null){
            viewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);
        }
        viewModel.getCardID();

        // The view model is initialised only for a non-empty card id, and the cart is refreshed
        // only when changes are allowed.
        if (cardId != null && !cardId.isEmpty()) {

            viewModel.init(this, cardId, cardName);
            if (canChange){
                viewModel.updateCart();
            }
        }
        // On recreation the fragment manager restores the existing fragment, so one is added only
        // on first creation to avoid duplicates.
        if (savedInstanceState == null) {
            if (canChange) {
                Fragment fragment = new CheckoutFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.content, fragment);
                transaction.commit();
            }
            else {
                Fragment fragment = new ReviewCheckoutFragment();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.content, fragment);
                transaction.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up behaves like back, with the reverse slide animation.
            onBackPressed();
            overridePendingTransition(R.anim.left_to_right_re,R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With a null cardId nothing is saved, so after recreation canChange reads back as false.
        if(cardId!=null) {
            outState.putString("cardid", cardId);
            outState.putString("cardname", cardName);
            outState.putBoolean("canchange",canChange);
        }
        super.onSaveInstanceState(outState);
    }
}
