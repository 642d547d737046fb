/*
 * Shows one card's paged order list with search, category filtering, a cart-count badge and links
 * to checkout and history. onCreate gets an activity-scoped OrderViewmodel. onViewCreated swaps it
 * for a fragment-scoped one, runs init with the card id that onCreateView read from the arguments,
 * and registers observers for errors, count, categories, suggestions and orders. A search or a
 * category choice sets a keyword or category on the view model, then calls observeOrders to
 * subscribe to the order list again. The search bar and the add, history and filter items appear
 * only when the card's provider row has has_shop_buy equal to 1. Results under request codes 3478
 * and 102 either refresh the host activity or reopen checkout.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CardFeedAdapter;
import app.adapter.OrderAdapter;
import app.listener.OrderActionListener;
import app.task.OrderSearchTask;
import app.util.ContextUtils;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.LongRouteActivity;
import com.synera.cards.client.OrderDetailActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderViewmodel;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends AnalyticsFragment implements CardFeedAdapter.OrderListener, View.OnClickListener, OrderActionListener, SwipeRefreshLayout.OnRefreshListener, OrderSearchTask.OrderSearchListener {

    /**
     * Set to this in onCreateView. observeOrders uses it as the lifecycle owner, and the view
     * model's keyword and category setters receive it; it must be set before observeOrders runs.
     */
    OrderFragment owner;
    /**
     * Package-visible so that CategoryMenuItemListener and submitSearch can reach it.
     * onViewCreated reassigns it, so any call after that uses the fragment-scoped instance.
     */
    OrderViewmodel viewModel;
    private OrderAdapter orderAdapter;
    /**
     * Always this fragment. It is set in onCreate and onActivityCreated and passed to OrderAdapter
     * as the target for its callbacks.
     */
    private OrderFragment orderListener;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView orderList;
    /**
     * Read from the "arg_cardid" argument. While it is null, updateMenuVisibility keeps the shop
     * items hidden and pull-to-refresh is never wired.
     */
    private String cardId = null;
    private TextView emptyView;
    /**
     * Makes the category and cart load in onActivityCreated run once per fragment instance, even
     * when the view is created again.
     */
    private boolean firstLoad = true;
    private View rootView;
    private View successView;
    private View blackView;
    /**
     * Menu items cached by onCreateOptionsMenu. They stay null until the menu is built, which is
     * why each use checks for null.
     */
    MenuItem filterItem;
    MenuItem addOrderItem;
    MenuItem historyOrderItem;
    TextView orderCountView;
    /**
     * Last count passed to setOrdersCount. The posted runnable reads this field when it runs, so
     * the badge shows the latest value.
     */
    int orderCount = 0;
    /**
     * Built each time the categories LiveData emits a non-null list. Until then, clicks on the
     * filter item do nothing.
     */
    private PopupMenu categoryMenu = null;
    AppCompatAutoCompleteTextView searchEdit;
    private ImageButton searchButton;
    /**
     * True while the search field holds text. It makes the search button clear the field before it
     * submits.
     */
    private boolean hasSearchText = false;

    private static void tintButton(ImageButton btn, @DrawableRes int icon) {
        Drawable d = ResourcesCompat.getDrawable(btn.getResources(), icon, null);
        DrawableCompat.setTint(d, btn.getResources().getColor(R.color.accent));
        DrawableCompat.setTint(d, btn.getResources().getColor(R.color.accent));
        btn.setImageDrawable(d);
    }

    /**
     * Looks up the card's name in CardProvider with a LIKE match on cardId. Returns the first
     * row's name, or "" when the cursor is null or empty, and closes the cursor in both cases.
     */
    private String getCardName(){
        String cardname = "";
        Cursor cCard = getContext().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"},
                "card_id like ?", new String[]{cardId}, null);
        if (cCard != null && cCard.getCount() > 0) {
            cCard.moveToFirst();
            cardname = cCard.getString(0);
        }
        if (cCard != null) {
            cCard.close();
        }
        return cardname;
    }

    public OrderFragment() {
        // Required empty public constructor
    }

    /**
     * Request code 3478 is also used by onOrderClick. onActivityResult handles both the same
     * way.
     */
    public void openCheckout() {
        // Request code 3478; the checkout screen receives the card id and the looked-up card name.
        Intent intent = new Intent(getContext(), CheckoutActivity.class);
        int request_checkout = 3478;
        intent.putExtra("cardid", cardId);
        intent.putExtra("cardname", getCardName());
        startActivityForResult(intent, request_checkout);
    }

    /**
     * Shows the shop controls only when the card row's has_shop_buy column is 1. A null cardId, a
     * missing row or any other value counts as false. When true it needs rootView, which
     * onCreateView sets. When false it hides only the add and history items; the filter item and
     * search layout keep their current state.
     */
    public void updateMenuVisibility() {
        boolean showOrder = false;
        if (cardId != null) {
            Cursor cCard = getContext().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_shop_buy"},
                    "card_id like ?", new String[]{cardId}, null);
            if (cCard != null && cCard.getCount() > 0) {
                cCard.moveToFirst();
                showOrder =  cCard.getInt(0) == 1;
            }
            if (cCard != null) {
                cCard.close();
            }
        }
        if (showOrder) {
            View black = rootView.findViewById(R.id.search_layout);
            black.setVisibility(View.VISIBLE);
            if (addOrderItem != null) {
                addOrderItem.setVisible(true);
            }
            if (historyOrderItem != null) {
                historyOrderItem.setVisible(true);
            }
            if (filterItem != null) {
                filterItem.setVisible(true);
            }
        } else {
            if (addOrderItem != null) {
                addOrderItem.setVisible(false);
            }
            if (historyOrderItem != null) {
                historyOrderItem.setVisible(false);
            }
        }
    }

    /**
     * Stores the count even when the badge view is not there yet, so a later menu build can show
     * it. Negative counts change only the field, not the badge. Otherwise the update is posted to
     * the UI thread: 0 hides the badge and 3 shows "3".
     */
    public void setOrdersCount(int count) {
        orderCount = count;
        if (orderCountView == null) return;
        if (count < 0) return;
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (orderCount == 0) {
                    orderCountView.setVisibility(View.GONE);
                } else {
                    orderCountView.setVisibility(View.VISIBLE);
                    orderCountView.setText(Integer.toString(orderCount));
                }
            }
        });
    }

    @Override
    public void onOrderFound(Order order, ArrayList<Order> orders, int index) {
        Intent intent = new Intent(getContext(), LongRouteActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("product", order);
        b.putSerializable("products", orders);
        b.putInt("position", index);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void onRetry() {

    }

    @Override
    public View bindItem(int feedType, String feedSize, View targetView) {
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        orderListener = this;
        if (firstLoad) {
            viewModel.updateCategory();
            viewModel.updateCart();
            firstLoad = false;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Success from checkout or from order detail (both use 3478): the host CardHomeActivity
        // switches to its home tab and refreshes feeds. Then the view model is initialised again,
        // categories reload and the host activity finishes. Any exception, for example a
        // ClassCastException when the host is another activity type, is swallowed.
        if (requestCode == 3478) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    CardHomeActivity activity = (CardHomeActivity) getActivity();
                    activity.selectHomeTab();
                    activity.refreshFeeds();
                    viewModel.init(getContext(), cardId, getCardName());
                    viewModel.updateCategory();
                    activity.finish();
                } catch(Exception e) {
                    //ignore
                }
            }
        } else if (requestCode == 102) {
            // Result code 2 from the history screen: a CartUpdateResponse in the "data" extra, if
            // any, updates the cart status. Checkout then opens whether or not data was present.
            if (resultCode == 2) {
                if (data != null) {
                    CartUpdateResponse result = (CartUpdateResponse) data.getSerializableExtra("data");
                    viewModel.updateCartStatus(result);
                }
                openCheckout();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enabling the options menu is what makes onCreateOptionsMenu run.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        orderListener = this;
        // Activity-scoped instance; onViewCreated replaces it before most uses.
        viewModel = ViewModelProviders.of(getActivity()).get(OrderViewmodel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated calls from adding the menu items twice.
        menu.clear();
        inflater.inflate(R.menu.order, menu);
        MenuItem item = menu.findItem(R.id.action_add_order);
        View view = item.getActionView();
        orderCountView = (TextView) view.findViewById(R.id.txtCount);
        // The post-increment hands over the current value and then bumps the field, but
        // setOrdersCount writes the field back. With orderCount 3 the argument is 3, the field
        // briefly becomes 4, and it ends at 3 again. The net effect is to show the stored count on
        // the new badge view.
        setOrdersCount(orderCount++);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCheckout();
            }
        });
        if (viewModel != null) {
            // The view model's current count replaces the stored one.
            Integer number = viewModel.getOrdersNumber().getValue();
            setOrdersCount(number);
        }
        filterItem = menu.findItem(R.id.action_filter);
        addOrderItem = menu.findItem(R.id.action_add_order);
        historyOrderItem = menu.findItem(R.id.action_history_order);
        // Tapping the filter action view opens the category popup anchored to that view. Before
        // categories arrive there is nothing to show.
        filterItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryMenu == null) {
                    return;
                }
                MenuBuilder menuBuilder = (MenuBuilder) categoryMenu.getMenu();
                MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, v);
                optionsMenu.show();
            }
        });
        // The menu items exist now, so visibility can be applied to them.
        updateMenuVisibility();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        // cardId has not been read from the arguments yet (that happens further down), so on first
        // creation this sees null and takes the hidden branch.
        updateMenuVisibility();
        // Set before onViewCreated calls observeOrders, which needs it as the lifecycle owner.
        owner = this;
        orderList = (RecyclerView) rootView.findViewById(R.id.order_list);
        emptyView = (TextView) rootView.findViewById(R.id.empty);

        successView = rootView.findViewById(R.id.success_view);
        blackView = rootView.findViewById(R.id.black);

        searchEdit = (AppCompatAutoCompleteTextView) rootView.findViewById(R.id.search);
        View btn = rootView.findViewById(R.id.search_button);
        // While text is present, the button acts as "clear": it empties the field and then
        // submits, which sets the keyword to the empty string.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSearchText) {
                    searchEdit.setText("");
                }
                submitSearch(OrderFragment.this, searchEdit);
            }
        });

        // Swaps the button icon between clear and search as the field fills and empties.
        // searchButton is assigned below, which is before any text change can fire this watcher.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    hasSearchText = true;
                    tintButton(searchButton, R.drawable.ic_clear_search);
                } else {
                    hasSearchText = false;
                    tintButton(searchButton, R.drawable.ic_shop_search);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This is the same view as btn above, kept so that the watcher and tintButton can use it.
        searchButton = (ImageButton) rootView.findViewById(R.id.search_button);
        tintButton(searchButton, R.drawable.ic_shop_search);
        // The IME search action closes the suggestion dropdown and submits. Other actions return
        // false, so their default handling still runs.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEdit != null) {
                        searchEdit.dismissDropDown();
                    }
                    return submitSearch(OrderFragment.this, v);
                }else {
                    return false;
                }
            }
        });
        layoutManager = new LinearLayoutManager(getContext());
        // Pull-to-refresh is wired only when a card id is given. Without one swipeRefresh stays
        // null and setRefreshing does nothing.
        if (getArguments() != null) {
            cardId =  getArguments().getString("arg_cardid");
            if (cardId != null) {
                // pull to refresh
                swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
                swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));
                swipeRefresh.setOnRefreshListener(this);
                // The spinner stays on until the first order list reaches observeOrders.
                setRefreshing(true);
            }
        }
        orderList.setLayoutManager(layoutManager);
        orderList.setNestedScrollingEnabled(true);
        return rootView;
    }

    /**
     * Hides the keyboard, then sends owner.searchEdit's text (not the text of view) as the keyword
     * and subscribes again. It returns false when there is no view model, so the editor action
     * counts as unhandled.
     */
    static boolean submitSearch(OrderFragment owner, TextView view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (owner.viewModel != null) {
            owner.viewModel.setKeyword(owner.owner, owner.searchEdit.getText().toString());
            owner.observeOrders();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==R.id.action_add_order) {
            // add order
            openCheckout();
        } else if (item.getItemId() ==R.id.action_history_order) {
            // history order
            int request_history = 102;
            Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
            Bundle b = new Bundle();
            b.putString("arg_cardid", cardId);
            intent.putExtras(b);
            startActivityForResult(intent, request_history);
        } else if (item.getItemId() ==R.id.action_filter && categoryMenu != null) {
            // Forces icons to show in the category popup, anchored to the filter item's action
            // view.
            MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), (MenuBuilder)categoryMenu.getMenu(), item.getActionView());
            optionsMenu.setForceShowIcon(true);
            optionsMenu.show();
        }
        // Returns the superclass result even when one of the branches above has handled the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        if (viewModel != null) {
            viewModel.testRefresh();
        }
    }

    /**
     * Does nothing when pull-to-refresh was never wired, which is the case when there is no card
     * id.
     */
    final public void setRefreshing(final boolean show) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(show);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // From here on, this fragment-scoped instance replaces the activity-scoped one from
        // onCreate, both for the observers below and for all later calls.
        viewModel = ViewModelProviders.of(this).get(OrderViewmodel.class);
        // Loading text stays until observeOrders gets the first list.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.loading);
        // The adapter is created before observeOrders so that the order observer has somewhere to
        // submit lists.
        orderAdapter = new OrderAdapter(getContext(), orderListener);
        viewModel.init(getContext(), cardId, getCardName());
        orderList.setAdapter(orderAdapter);

        viewModel.getOrderAllPrice().observe(getViewLifecycleOwner(), new OrderAllPriceObserver());
        // Code -2 counts as "no error"; a null value is ignored. Any other error shows a retry
        // snackbar, and resetError clears the value afterwards.
        viewModel.getError().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object objectRes) {
                ResultResponse result = (ResultResponse) objectRes;
                if (result != null && result.code != -2) {
                    ContextUtils.showRetrySnackbar(getActivity().findViewById(android.R.id.content), "No connection", new RetryClickListener3(OrderFragment.this));
                    viewModel.resetError();
                }
            }
        });

        viewModel.getOrdersNumber().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object objectRes) {
                Integer count = (Integer) objectRes;
                setOrdersCount(count);
            }
        });

        // Rebuilds the popup on each emission. Item 0 is ALL, and each category gets item id id+1
        // and order i+1, so ALL is listed first. A category with id "7" becomes item 8, which
        // CategoryMenuItemListener maps back to 7. Integer.valueOf throws on an id that is not a
        // number. When filterItem does not exist yet, the emission is skipped. A null list hides
        // the filter.
        viewModel.getCategory().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object objectRes) {
                List<ShopCategory> categories = (List<ShopCategory>) objectRes;
                if (filterItem != null) {
                    if (categories != null) {
                        filterItem.setVisible(true);
                        categoryMenu = new PopupMenu(getContext(), filterItem.getActionView());
                        Menu menu = categoryMenu.getMenu();
                        menu.add(0, 0, 0, "ALL");
                        for (int i=0; i<categories.size(); i++) {
                            int id = Integer.valueOf(categories.get(i).id);
                            menu.add(0, id + 1, i + 1, categories.get(i).name);
                        }
                        categoryMenu.setOnMenuItemClickListener(new CategoryMenuItemListener(OrderFragment.this));
                    } else {
                        filterItem.setVisible(false);
                    }
                }
            }
        });

        // Installs a new suggestion adapter for each emitted array. Threshold 1 opens the dropdown
        // after one typed character.
        viewModel.getSuggestData().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object newValue) {
                String[] relatedWord = (String[]) newValue;
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(),
                        R.layout.item_search_suggest, R.id.suggest_item, relatedWord);
                searchEdit.setAdapter(arrayAdapter);
                searchEdit.setThreshold(1);
            }
        });

        // First subscription to the order list, using the card id and filters that init set up.
        observeOrders();
    }

    /**
     * Observes whatever LiveData getOrder returns at the time of the call, with the fragment as
     * owner. That is why it is called again after setKeyword and setShopCategory change the query.
     */
    void observeOrders() {
        viewModel.getOrder().observe(owner, new Observer() {
            @Override
            public void onChanged(@Nullable Object objectRes) {
                PagedList<Order> orders = (PagedList<Order>) objectRes;
                setRefreshing(false);
                // A null or empty list shows the no_products text in place of the loading message.
                if (orders == null || orders.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.no_products);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                layoutManager.findFirstVisibleItemPosition();
                layoutManager.findLastVisibleItemPosition();
                // Submits the list, then checks again whether the shop controls should be visible.
                orderAdapter.submitList(orders);
                updateMenuVisibility();
            }
        });
    }

    @Override
    public void onTry(Order product) {
        // Orders with a trial load the trial through the view model. Otherwise buyable orders go
        // into the cart with a reveal effect. An order with neither flag does nothing.
        if (product.hasTry) {
            if (viewModel != null) {
                viewModel.loadTry(getContext(), product.credit_product_id, this);
            }
        } else if (product.canbuy) {
            if (viewModel != null) {
                viewModel.addOrder(product);
                // show effect
                blackView.setVisibility(View.VISIBLE);
                // The reveal starts at the view's center and grows to half its diagonal, which
                // reaches the corners. For a 400x300 view: cx 200, cy 150, radius 250.
                int cx = successView.getWidth() / 2;
                int cy = successView.getHeight() / 2;
                float finalRadius = (float) Math.hypot(cx, cy);
                Animator anim = ViewAnimationUtils.createCircularReveal(successView, cx, cy, 0, finalRadius);
                successView.setVisibility(View.VISIBLE);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The Handler is bound to the looper of the thread running the end
                        // callback. The success view stays fully shown for 1500 ms before it
                        // shrinks.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideSuccessAnimated();
                            }
                        }, 1500);
                    }
                });
                anim.start();
            }
        }
    }

    /**
     * Reverse of the reveal in onTry: shrinks from half the diagonal to 0 and makes the view
     * invisible at the end. blackView is hidden at once, not after the animation.
     */
    final public void hideSuccessAnimated() {
        int cx = successView.getWidth() / 2;
        int cy = successView.getHeight() / 2;
        float inRadius = (float) Math.hypot(cx, cy);
        float outRadius = (float) Math.hypot(cx, cy);
        Animator anim = ViewAnimationUtils.createCircularReveal(successView, cx, cy, inRadius, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                successView.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();
        blackView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onOrderClick(Order order) {
        // Opens the detail screen with the order under the key product, using the same request
        // code as checkout.
        Intent intent = new Intent(getContext(), OrderDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", order);
        intent.putExtras(bundle);
        int request_checkout = 3478;
        startActivityForResult(intent, request_checkout);
    }
}
