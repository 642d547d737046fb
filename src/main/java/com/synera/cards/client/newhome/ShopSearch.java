/*
 * Search screen for one card's shop: an auto-complete field, a suggestion fragment, and a result
 * fragment sharing the R.id.container slot. onCreate chooses the starting content from the keyword
 * and category extras: "#*" lists the category, another keyword is searched and used as the title,
 * and a category name alone searches that category. With none of these, the suggestion list and
 * keyboard are shown. Typing, the search button, the IME search action and a picked suggestion all
 * send the query to the result fragment, which is created on first need. OrderNGViewmodel supplies
 * the dropdown's suggestion tags and the cart count badge, and getCardId answers SuggestCallback.
 */
package com.synera.cards.client.newhome;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;

import app.ui.ShopSearchResultFragment2;
import app.ui.ShopSuggestFragment;
import app.ui.SuggestCallback;

import app.util.ContextUtils;

public class ShopSearch extends ToolAppActivity implements SuggestCallback {

    private String cardId = null;
    /**
     * The value "#*" means list the category without a keyword; see onCreate.
     */
    private String keyword = null;
    private String catId = null;
    private String catName = null;
    private ShopSearch activity;
    private OrderNGViewmodel orderViewModel;
    AppCompatAutoCompleteTextView searchInput;
    private AppCompatImageButton searchButton;
    /**
     * Null until a search creates one or a restored container fragment is found. The suggestion
     * fragment that may sit in the container is not held here.
     */
    private ShopSearchResultFragment2 resultFragment;
    TextView cartCountView;


    /**
     * Does nothing until orderViewModel is assigned near the end of onCreate. The first search
     * creates the result fragment with an empty first argument and replaces whatever the container
     * holds, such as the suggestion fragment.
     */
    static void performSearch(ShopSearch activity, TextView searchInput) {
        activity.searchInput.dismissDropDown();
        if (activity.orderViewModel == null) {
            return;
        }
        if (activity.resultFragment == null) {
            activity.resultFragment = ShopSearchResultFragment2.Factory.create("", activity.cardId);
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, activity.resultFragment).commit();
        }
        // The current catId goes with every query, so a category filter stays in force while the
        // user types.
        activity.resultFragment.search(searchInput.getText().toString(),activity.catId);

    }

    /**
     * Asks the result fragment to store its current keyword in history. When no result fragment
     * exists, nothing is stored.
     */
    static void resetSearchResults(ShopSearch activity) {

        if (activity.resultFragment != null) {
            activity.resultFragment.saveKeywordHistory();
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopsearch);

        activity = this;
        // onSaveInstanceState writes no "kerword_arg", so keyword comes back null after
        // recreation. onCreate then takes the category or suggestion branch.
        if (savedInstanceState != null) {
            cardId = savedInstanceState.getString("card_arg");
            keyword = savedInstanceState.getString("kerword_arg");
            catId = savedInstanceState.getString("catid_arg");
            catName = savedInstanceState.getString("catname_arg");

        }else {
            Intent intent = getIntent();

            cardId = intent.getStringExtra("card_arg");
            keyword = intent.getStringExtra("kerword_arg");
            catId = intent.getStringExtra("catid_arg");
            catName = intent.getStringExtra("catname_arg");
        }

        this.searchInput = (AppCompatAutoCompleteTextView) findViewById(R.id.msearch);
        this.searchButton = (AppCompatImageButton) findViewById(R.id.msearch_button);
        this.searchButton.setImageDrawable(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_shop_search));

        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The search runs before the history save, so the fragment holds the new keyword
                // when it is stored.
                performSearch(ShopSearch.this, ShopSearch.this.searchInput);
                resetSearchResults(ShopSearch.this);
            }
        });

        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the IME search action is consumed; other actions return false and get
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(ShopSearch.this, view);
                    resetSearchResults(ShopSearch.this);
                    handled = true;
                }

                return handled;
            }
        });
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable editable) {
            }

            @Override
            public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit reruns the search, so results follow the text as it is typed. History
                // is saved only by the button and IME paths.
                performSearch(ShopSearch.this, ShopSearch.this.searchInput);
            }
        });

        // "#*" lists everything in the category without a keyword
        if ((keyword != null && keyword.contentEquals("#*"))) {
            // search is issued on the new fragment before the add transaction is committed.
            this.resultFragment = ShopSearchResultFragment2.Factory.create("", cardId);
            this.resultFragment.search(null,this.catId);
            // The fragment is added only on a fresh start. On recreation the fragment manager
            // restores the earlier one, which is picked up at the end of onCreate, and this new
            // instance is never attached.
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, this.resultFragment).commit();

        } else if (keyword != null) {
            getSupportActionBar().setTitle(keyword);
            this.resultFragment = ShopSearchResultFragment2.Factory.create("", cardId);
            this.resultFragment.search(keyword,this.catId);
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, this.resultFragment).commit();
        }else if ( this.catName != null && !this.catName.isEmpty()){
            getSupportActionBar().setTitle(catName);
            this.resultFragment = ShopSearchResultFragment2.Factory.create("", cardId);
            // keyword is null in this branch, so the search is by category only.
            this.resultFragment.search(keyword,this.catId);
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, this.resultFragment).commit();
        }
        else {
            // The keyboard is forced open and the field focused now, and again 300 ms later
            // through the Handler below.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            searchInput.requestFocus();
            ShopSuggestFragment shopSuggestFragment = new ShopSuggestFragment();
            if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, shopSuggestFragment).commit();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    searchInput.requestFocus();
                }
            }, 300);

        }
        // After recreation, the restored container fragment becomes resultFragment when it is a
        // ShopSearchResultFragment2, and null otherwise. This replaces any unattached instance
        // made above.
        if (savedInstanceState != null) {
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container);
            this.resultFragment = restored instanceof ShopSearchResultFragment2 ? (ShopSearchResultFragment2) restored : null;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.orderViewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);

        // The card name comes from a provider query on the main thread, as in ShopList.
        this.orderViewModel.init(this,cardId, queryCardName());

        this.orderViewModel.updateCart();


        // Each new tag array replaces the dropdown adapter. A threshold of 1 shows suggestions
        // after the first typed character.
        this.orderViewModel.getSuggestData().observe(this, new Observer<String[]>() {
            @Override
            public final void onChanged(String[] tags) {

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        activity, R.layout.item_search_suggest, R.id.suggest_item, tags);

                searchInput.setAdapter(adapter);
                searchInput.setThreshold(1);
            }
        });


        // Same badge rule as ShopList: a positive count shows the number, and zero or less hides
        // it.
        this.orderViewModel.getOrdersNumber()
                .observe(
                        this,
                        (Observer<Integer>) itemsCount -> {
                            if (cartCountView != null) {
                                if (itemsCount > 0) {
                                    cartCountView.setVisibility(View.VISIBLE);
                                    cartCountView.setText(String.valueOf(itemsCount));
                                } else {
                                    cartCountView.setVisibility(View.GONE);
                                }
                            }
                        }
                );
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_detail, menu);
        final View v = menu.findItem(R.id.action_add_order).getActionView();

        boolean hasBuy;
        // hasBuy is true only when the first row matching the card id has has_shop_buy equal to 1;
        // otherwise the cart item is hidden.
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_shop_buy"}, "card_id LIKE ?", new String[]{cardId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            hasBuy = cursor.getInt(0) == 1;
        }else{
            hasBuy = false;
        }
        if (cursor != null) cursor.close();

        if (!hasBuy) {
            menu.findItem(R.id.action_add_order).setVisible(false);
        }

        cartCountView =  v.findViewById(R.id.txtCount);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(activity, CheckoutActivity.class), 3478);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected final void onPause() {
        // The keyboard is hidden and focus cleared whenever the screen leaves the foreground.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        this.searchInput.clearFocus();
        super.onPause();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // searchInput is null only if onStart runs before onCreate reached findViewById.
        if (this.searchInput != null) {
            this.searchInput.clearFocus();
        }
    }

    /**
     * Lets suggestion fragments that use SuggestCallback read the current card id.
     */
    @Override
    public final String getCardId() {
        return this.cardId;
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // catId and catName are kept so a recreated screen can rerun the category branch in
        // onCreate.
        outState.putString("card_arg", cardId);
        outState.putString("catid_arg", catId);
        outState.putString("catname_arg", catName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onKeywordSelected(String keyword) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        this.searchInput.clearFocus();

        this.searchInput.setText(keyword);
        // Puts the cursor after the text; for "tea", position is 3.
        final int position = searchInput.getText().length();
        searchInput.setSelection(position);
        searchInput.dismissDropDown();
        searchInput.clearFocus();

        this.resultFragment = ShopSearchResultFragment2.Factory.create("", cardId);
        this.resultFragment.search(keyword,catId);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, this.resultFragment).commit();
    }



    /**
     * Returns the first matching row's name, or "" for a null or empty cursor, as in ShopList.
     */
    private String queryCardName() {

        String cardName = "";
        Cursor cursor = getContentResolver()
                .query(CardProvider.CARDS_URI, new String[]{"name"}, "card_id LIKE ?", new String[]{cardId}, null);

        if ((cursor != null) && cursor.getCount() > 0) {
            cursor.moveToFirst();
            cardName = cursor.getString(cursor.getColumnIndex("name"));
        }
        if (cursor != null) cursor.close();
        return cardName;

    }


}
