/*
 * Runs a four-tab shop screen for the card whose id arrives in the intent or saved state, and
 * closes at once when there is none. The tab bar views and the ViewPager keep each other in step:
 * a tap moves the pager, and a page change updates the tab selection. OrderNGViewmodel publishes
 * the cart item count, which fills a badge inside the cart menu item. That badge view exists only
 * after onCreateOptionsMenu, so the observer skips updates until then. Checkout and order-history
 * screens are opened for a result, and their results update the cart through the same view model.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;

import app.adapter.OrderHistoryAdapter;
import adapter.ShopTabPagerAdapter;

import app.util.ContextUtils;

public class ShopList extends ToolAppActivity implements View.OnClickListener, OrderHistoryAdapter.OnOrderClickListener {
    /**
     * Every CardProvider query and both view-model inits use this id. It comes from the saved
     * state first and the intent second.
     */
    private String cardId = null;
    private ViewPager tabPager;
    private OrderNGViewmodel orderViewModel;
    private OrderHistoryViewmodel orderHistoryViewModel;
    /**
     * Refers to this activity so anonymous listeners, where `this` is the listener, can start
     * activities.
     */
    private ShopList activity;
    private View homeTab;
    private View forYouTab;
    private View categoryTab;
    private View myOrdersTab;
    /**
     * Stays null until onCreateOptionsMenu inflates the cart action view, so the count observer
     * must null-check it.
     */
    TextView cartCountView;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(R.layout.activity_shoplist);

        Intent intent = getIntent();

        // The title changes only for a non-empty custom_name; otherwise the action bar keeps its
        // default title.
        if ((intent.getStringExtra("custom_name") != null) && !intent.getStringExtra("custom_name").isEmpty()) {
            getSupportActionBar().setTitle(intent.getStringExtra("custom_name"));
        }

        if (savedInstanceState != null) {
            cardId = savedInstanceState.getString("card_arg");
        } else {
            cardId = intent.getStringExtra("card_arg");
        }


        // Finishing before any view or view model is set up leaves the screen with nothing to show
        // for a missing card.
        if (cardId == null) {
            finish();
            return;
        }

        AppCompatImageButton searchButton = findViewById(R.id.msearch_button);
        searchButton.setImageDrawable(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_shop_search));

        homeTab = findViewById(R.id.create_bar_home);
        forYouTab = findViewById(R.id.create_bar_foryou);
        categoryTab = findViewById(R.id.create_bar_category);
        myOrdersTab = findViewById(R.id.create_bar_myorders);

        EditText searchInput = findViewById(R.id.msearch);

        // Touching the search field opens the search screen instead of editing here
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {

                // Only ACTION_UP starts the search screen, so one tap opens it once. Returning
                // true for every event keeps the field from taking focus or opening the keyboard.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, ShopSearch.class);
                    intent.putExtra("card_arg", cardId);
                    startActivity(intent);
                }

                return true;
            }
        });



        this.homeTab.setOnClickListener(this);
        this.forYouTab.setOnClickListener(this);
        this.categoryTab.setOnClickListener(this);
        this.myOrdersTab.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.tabPager = findViewById(R.id.shop_tab);
        // The adapter gets the card name from a provider query made here on the main thread during
        // onCreate.
        this.tabPager.setAdapter(new ShopTabPagerAdapter(getSupportFragmentManager(),cardId, queryCardName()));
        // The pager starts on page 0, so Home is marked selected to match.
        updateTabSelection(true, false, false, false);

        this.tabPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrollStateChanged(int state) {

            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public final void onPageSelected(int position) {
                // Pages 0 to 3 map to Home, For You, Category and My Orders. Any other position
                // leaves the selection as it was.
                switch (position) {
                    case 0:
                        updateTabSelection(true, false, false, false);
                        break;
                    case 1:
                        updateTabSelection(false, true, false, false);
                        break;
                    case 2:
                        updateTabSelection(false, false, true, false);
                        break;
                    case 3:
                        updateTabSelection(false, false, false, true);
                        break;
                }
            }
        });


        // Scoped to this activity, so the same instance is returned after a configuration change.
        this.orderViewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);

        // init must run before updateCart and before the count LiveData is observed, since both
        // rely on the card set here.
        this.orderViewModel.init(this,cardId,queryCardName());
        this.orderViewModel.updateCart();
        this.orderViewModel.getOrdersNumber()
                .observe(
                        this,
                        (Observer<Integer>) itemsCount -> {
                            if (cartCountView != null) {
                                // For example, a count of 3 shows the badge with "3"; a count of 0
                                // or less hides it.
                                if (itemsCount > 0) {
                                    cartCountView.setVisibility(View.VISIBLE);
                                    cartCountView.setText(String.valueOf(itemsCount));
                                } else {
                                    cartCountView.setVisibility(View.GONE);
                                }
                            }
                        }
                );
        // A second activity-scoped view model that supplies order history for the same card;
        // onResume refreshes it.
        this.orderHistoryViewModel = ViewModelProviders.of(this).get(OrderHistoryViewmodel.class);
        this.orderHistoryViewModel.init(this, cardId);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_detail, menu);
        // The add-order item's action view acts as the cart button and holds the count badge.
        final View v = menu.findItem(R.id.action_add_order).getActionView();

        boolean hasBuy;
        // The card id is used as a LIKE pattern. hasBuy is true only when the first matching row
        // has has_shop_buy equal to 1, and a null or empty cursor hides the cart item.
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_shop_buy"}, "card_id LIKE ?", new String[]{cardId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            hasBuy = cursor.getInt(0) == 1;
        }else{
            hasBuy = false;
        }
        if (cursor != null) {
            cursor.close();
        }

        if (!hasBuy) {
            menu.findItem(R.id.action_add_order).setVisible(false);
        }

        // From here on, the count observer set in onCreate has a view to write into.
        cartCountView =  v.findViewById(R.id.txtCount);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3478 is the request code onActivityResult handles for checkout.
                startActivityForResult(new Intent(activity, CheckoutActivity.class), 3478);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected final void onResume() {
        super.onResume();

        // Both view models are assigned only at the end of onCreate, so these checks cover a run
        // where that point was not reached.
        if (this.orderHistoryViewModel != null) {
            // Called on every return to the screen, so order history and cart count are reloaded
            // after checkout or history screens.
            this.orderHistoryViewModel.refresh(this);
        }

        if (this.orderViewModel != null) {
            this.orderViewModel.updateCart();
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 3478: returning from checkout, 102: returning from an order's history
        if (requestCode == 3478) {
            // updateOrder runs only when checkout reports RESULT_OK; a cancelled checkout changes
            // nothing here.
            if (resultCode == RESULT_OK) {
                this.orderViewModel.updateOrder(this);
            }
        } else if (requestCode == 102) {

            // Result code 2 applies the returned CartUpdateResponse to the cart when present.
            // Checkout opens even when data is null.
            if (resultCode == 2) {
                if (data != null) {
                    CartUpdateResponse cartRsponse = (CartUpdateResponse) data.getSerializableExtra("data");
                    this.orderViewModel.updateCartStatus(cartRsponse);
                }
                startActivityForResult(new Intent(this, CheckoutActivity.class), 3478);
            }
        }
    }


    @Override
    public final void onClick(View view) {
        // setCurrentItem also fires onPageSelected when the page changes, which applies the same
        // selection a second time.
        int id = view.getId();
        if (id == R.id.create_bar_home) {
            this.tabPager.setCurrentItem(0,true);
            updateTabSelection(true, false, false, false);
        } else if (id == R.id.create_bar_foryou) {
            this.tabPager.setCurrentItem(1,true);
            updateTabSelection(false, true, false, false);
        } else if (id == R.id.create_bar_category) {
            this.tabPager.setCurrentItem(2,true);
            updateTabSelection(false, false, true, false);
        } else if (id == R.id.create_bar_myorders) {
            this.tabPager.setCurrentItem(3,true);
            updateTabSelection(false, false, false, true);
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Only the card id is kept; onCreate reads it back under the same key.
        outState.putString("card_arg", cardId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every caller passes exactly one true, so one tab is highlighted at a time.
     */
    private void updateTabSelection(boolean home, boolean foryou, boolean category, boolean myOrders) {
        this.homeTab.setSelected(home);
        this.forYouTab.setSelected(foryou);
        this.categoryTab.setSelected(category);
        this.myOrdersTab.setSelected(myOrders);
    }

    /**
     * Returns the name from the first row matching the card id, or "" when the cursor is null or
     * empty.
     */
    private String queryCardName() {

        String cardName = "";
        Cursor cursor = getContentResolver()
                .query(CardProvider.CARDS_URI, new String[]{"name"}, "card_id LIKE ?", new String[]{cardId}, null);

        if ((cursor != null) && cursor.getCount() > 0) {
            cursor.moveToFirst();
            cardName = cursor.getString(cursor.getColumnIndex("name"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return cardName;

    }


    @Override
    public final void loadOrder(String orderId) {
        Intent intent = new Intent(this, OrderHistoryActivity.class);
        Bundle extras = new Bundle();
        // The card id is taken from the view model, which received it in init.
        extras.putString("arg_cardid", this.orderViewModel.getCardID());
        extras.putString("arg_orderid", orderId);

        // The cart is reloaded before the history screen opens.
        this.orderViewModel.updateCart();

        intent.putExtras(extras);
        // 102 is the request code onActivityResult checks for results from order history.
        startActivityForResult(intent, 102);
    }
}
