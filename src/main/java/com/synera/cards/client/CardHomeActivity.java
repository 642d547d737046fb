/*
 * Shows one card's home screen for cardId: rows read from CardProvider URIs feed a tab list that
 * drives a bottom navigation bar and a ViewPager, plus cover and background images. Ids starting
 * with OL are online cards with home, feed, information and QR tabs; other ids get only the notes
 * tab. onCreate reads the id from the intent or saved state, opens two cursors, then either calls
 * initViews at once or starts an OnlineCardTask, and onLoaded later calls initViews. Task results
 * reach onPostExecute keyed by a task string, broadcasts refresh tab fragments, and
 * onActivityResult routes scanned QR text by prefix.
 */
package com.synera.cards.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.client.view.HomeScrollingBehavior;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;

import app.adapter.CardPagerAdapter;
import app.config.ApiConfig;
import helper.PageHelper;
import listener.CardActionListener;
import app.task.AddPointTicketTask;
import app.task.BaseTask;
import app.task.DeleteCardTask;
import app.task.OnlineCardTask;
import app.task.PrivateCardSubTask;
import app.task.SubscribeTask;
import app.task.TicketCardSubTask;
import app.ui.CommentsFragment;
import app.ui.CouponFragment;
import app.ui.CreditListFragment;
import app.ui.FeedFragment;
import app.ui.FeedFragment2;
import app.ui.HelpDeskFragment;
import app.ui.HomeFeedFragment;
import app.ui.PointTabListener;
import app.ui.PointsFragment;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.ImageLoader;
import app.util.KeyboardPaddingHelper;

/**
 * Serves as the listener for the bundle, delete, online card and subscribe tasks and as the card
 * status provider for InformationFragment, so most overridden callbacks below are driven by those
 * interfaces rather than by the activity lifecycle.
 */
public class CardHomeActivity extends BaseAppActivity
    implements CardActionListener, InformationFragment.CardStatusProvider, BaseTask.TaskListener<Bundle>,
               DeleteCardTask.DeleteCardListener, OnlineCardTask.OnlineDescriptionListener, SubscribeTask.SubscribeListener {

    /**
     * Given its value of 0 in the static initializer below.
     */
    public static final int DEFAULT_STATE;

    /**
     * Null until onCreateOptionsMenu runs; setStarred changes pinState and the icon only once this
     * is set.
     */
    public MenuItem starMenuItem;
    private MenuItem locationMenuItem;
    /**
     * Created anew on every onResume after the previous instance is unregistered, and unregistered
     * again in onDestroy.
     */
    BroadcastReceiver cardReceiver;
    /**
     * Registered by watingSMS for incoming SMS broadcasts; the old instance is unregistered before
     * a new one replaces it.
     */
    PaymentReceiver paymentReceiver;
    ContentResolver contentResolver;
    private ActionBar actionBar;
    /**
     * Titles indexed by tab id 0 to 10 and filled in onCreate; addTab reads tabTitles[tabId], so
     * this must exist before buildTabs runs.
     */
    String[] tabTitles;
    ImageLoader imageLoader;
    ViewPager viewPager;
    protected CardPagerAdapter pagerAdapter;
    private PageHelper pageHelper;
    private CardApi cardApi;
    /**
     * Self reference set in onCreate and again in initViews; anonymous listeners, dialogs and
     * PointListOpener use it as their Context.
     */
    CardHomeActivity activityRef;
    public String updateCardAction;
    public String logoutAction;
    /**
     * Restored only from saved state under the key chcekflagarg; when false and the card is not
     * found locally, onCreate runs the checkflag status task.
     */
    private boolean checkFlagArg;


    /**
     * Visible tabs in display order; a tab's index here is both its pager position and its bottom
     * navigation item id.
     */
    final ArrayList<TabInfo> tabs = new ArrayList<>();

    /**
     * From the notab_flag extra or saved state; when true, initViews blocks pager swipes with
     * TouchBlocker and hides the bottom bar.
     */
    private boolean noTabFlag = false;
    /**
     * Gates the full-screen layout, toolbar touch, cover click, options menu and profile snackbar;
     * it is protected and not final, so a subclass can change it.
     */
    protected boolean extrasEnabled = true;

    /**
     * Icon per tab id, parallel to tabTitles; both hold 11 entries, so valid tab ids are 0 to 10.
     */
    int[] tabIcons = {R.drawable.ic_home, R.drawable.ic_feed, R.drawable.ic_note, R.drawable.ic_coupon,
            R.drawable.ic_point, R.drawable.ic_credit, R.drawable.ic_order, R.drawable.ic_info,
            R.drawable.ic_helpdesk, R.drawable.ic_info, R.drawable.ic_qrscan};

    /**
     * 0 when unstarred. onCreate loads the raw pin column, which setStarred fills with a seconds
     * value when starring; the first setStarred call from onCreateOptionsMenu reduces any nonzero
     * value to 1.
     */
    int pinState = 0;
    /**
     * Kept open between calls so getCardName can read the current row; each load method closes the
     * old cursor before querying, and onDestroy closes both.
     */
    private Cursor subscriptionCursor = null, cardCursor = null;
    private boolean hasLocation = false;
    private boolean verifyArg = false;

    /**
     * Parsed from the confirm extra; getPointBundle hands it out once together with remark and
     * tid, then clears it.
     */
    private Integer pointConfirm = null;
    private String tid = null;
    private String remark = null;

    protected String cardId = null;
    private ImageView coverImage;

    /**
     * Tab id, not pager position, of the tab to show; the tab_id extra defaults to 1, and the
     * bottom navigation listener updates it on selection.
     */
    int tabId = 0;
    /**
     * Becomes true on the first onLoaded callback and is not cleared anywhere in this class.
     */
    private boolean busy = false;

    /**
     * Static so getCurrentCardId works without an instance; set in onCreate, cleared in onDestroy
     * or through resetCurrentCardId.
     */
    private static String currentCardId;
    /**
     * From the onlinestatus extra or saved state; returned by getStatus.
     */
    private int onlineStatus = 0;
    /**
     * From the qrarg extra and exposed through getQrArg; it is not saved across recreation.
     */
    private String qrArg;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Holds the scanned link for the open-link dialog's Yes button, because qrText in
     * onActivityResult is reassigned in several branches and so cannot be captured by the
     * anonymous listener.
     */
    String pendingLink = "";

    static {
        DEFAULT_STATE = 0;
        // Lets AppCompat load vector drawables from resources; as a static initializer it runs
        // once, when the class loads, before any instance's onCreate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private Snackbar snackbar;
    private ImageButton dotMenuButton;
    /**
     * Badge added to the second navigation item by setupBottomNav; loadUnread and hideBadge keep
     * it hidden.
     */
    private View badgeView;

    /**
     * One visible tab: its id, which indexes tabTitles and tabIcons, plus its icon resource and
     * title.
     */
    final class TabInfo {
        int tabId;
        int iconRes;
        String title;
    }

    /**
     * Stack of pager positions, not tab ids, pushed by pushTabAndSelect before it switches pages.
     */
    ArrayDeque tabHistory = new ArrayDeque();

    /**
     * Overflow popup for tabs that do not fit in the bottom bar; rebuilt on every setupBottomNav
     * call.
     */
    private PopupMenu dotPopup = null;

    boolean pageFlag = false;

    static void clearPageFlag(CardHomeActivity thisRef) {
        thisRef.pageFlag = false;
    }

    /**
     * Works before the badge exists, as when fewer than two tabs were set up and no badge was ever
     * added.
     */
    static void hideBadge(CardHomeActivity thisRef) {
        if (thisRef.badgeView != null) {
            thisRef.badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the bottom bar and overflow menu from tabs, then acts on tabId. It must run after
     * buildTabs, with activityRef set, and it reads tabs only through list positions, which double
     * as menu item ids and pager positions.
     */
    private void setupBottomNav() {
        ArrayList<TabInfo> visibleTabs = tabs;
        // With more than five tabs the bar keeps four slots and the rest go to the overflow popup;
        // seven tabs, for example, put positions 0 to 3 in the bar and 4 to 6 in the popup.
        int maxDisplay = 5;
        int tabCount = visibleTabs.size();

        BottomNavigationView bottomNav = (BottomNavigationView) findViewById(R.id.bottom_bar);

        // The checked state is listed first because a ColorStateList returns the color of the
        // first state set that matches; the second entry covers every unchecked item.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{-android.R.attr.state_checked}, // unchecked
        };

        int[] colors = new int[]{
                ResourcesCompat.getColor(getResources(), R.color.accent, null),
                Color.parseColor("#929292") // unchecked
        };

        ColorStateList list = new ColorStateList(states, colors);

        bottomNav.setItemIconTintList(list);
        bottomNav.setItemTextColor(list);

        // The null check matters because initViews calls setupBottomNav before it creates the
        // pager, and the default case below selects an item at that point; the selection then only
        // changes the bar.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();
                if (viewPager != null) {
                    // The item id is a list position; it is turned back into a tab id only to
                    // recognise the QR tab.
                    int tabId = tabIdAt(itemId);
                    // Tab 10 opens the scanner instead of a page; returning false leaves the
                    // previously selected item checked.
                    if (tabId == 10) {
                        openQrScanner();
                        return false;
                    }
                    // The item id can go straight to the pager because bar items and pager pages
                    // both follow the order of tabs.
                    viewPager.setCurrentItem(itemId);
                    CardHomeActivity.this.tabId = tabId;
                    ((InputMethodManager) getSystemService("input_method"))
                            .hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                }
                return true;
            }
        });

        Menu barMenu = bottomNav.getMenu();
        // Cleared first because initViews, and with it this method, can run more than once, which
        // would otherwise duplicate the items.
        barMenu.clear();

        dotMenuButton = (ImageButton) findViewById(R.id.dotmenu);
        dotPopup = new PopupMenu(this, dotMenuButton);
        Menu dotMenu = dotPopup.getMenu();
        // With five or fewer tabs the overflow button is hidden and no popup listener is attached.
        if (tabCount <= maxDisplay) {
            dotMenuButton.setVisibility(View.GONE);
        } else {
            dotMenu.clear();
            dotPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // This handler moves the pager and hides the keyboard but, unlike the bar
                    // listener, neither updates tabId nor tests for the QR tab.
                    int itemId = item.getItemId();
                    if (viewPager != null) {
                        viewPager.setCurrentItem(itemId);
                        ((InputMethodManager) getSystemService("input_method"))
                                .hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            dotMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MenuPopupHelper with setForceShowIcon shows the item icons, which a plain
                    // PopupMenu leaves out.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(activityRef, (MenuBuilder) CardHomeActivity.this.dotPopup.getMenu(), dotMenuButton);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();

                }
            });
        }
        for (int j = 0; j < tabCount; j++) {

            TabInfo tabInfo = visibleTabs.get(j);
            // j is the list position: once there are more than five tabs, position 4 and every
            // later one goes to the popup, so the bar holds positions 0 to 3.
            if (tabCount > maxDisplay && j >= maxDisplay - 1) {
                dotMenu.add(0, j, 0, tabInfo.title).setIcon(tabInfo.iconRes);
            } else {
                MenuItem mItem = barMenu.add(0, j, 0, tabInfo.title).setIcon(tabInfo.iconRes);
                mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        // Turns off shifting mode by writing the private mShiftingMode field through reflection.
        // If the field is missing or inaccessible the exception is swallowed and the per-item
        // loop, which sits inside the same try, is skipped as well, so the items keep their
        // default look.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
        try {

            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);

            for (int l = 0; l < menuView.getChildCount(); l++) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(l);
                itemView.setShifting(false);
                // Passes each item its current checked state again after setShifting, so the
                // change applies to items already drawn.
                itemView.setChecked(itemView.getItemData().isChecked());
            }

        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // A single tab, as on offline cards, hides the bar; with two or more, the badge is
        // inflated into the item at index 1 and starts hidden.
        if (visibleTabs.size() < 2) {
            bottomNav.setVisibility(View.GONE);
        } else {
            BottomNavigationMenuView menuView1 = (BottomNavigationMenuView) bottomNav.getChildAt(0);
            BottomNavigationItemView item = (BottomNavigationItemView) menuView1.getChildAt(1);
            if (item != null) {
                badgeView = LayoutInflater.from(activityRef).inflate(R.layout.notification_badge, bottomNav, false);
                badgeView.setVisibility(View.GONE);
                item.addView(badgeView);
            }
        }

        // Ids 3, 4, 5, 6 and 8 open a separate list activity for the card, ShopList taking the id
        // under card_arg and the others under card_id. Any other id is looked up in tabs, where -1
        // means the card has no such tab. Example: an online card with tabId 9 and tabs 0, 1, 9,
        // 10 selects item 2.
        switch (tabId) {
            case 3:
                Intent couponIntent = new Intent(this, CouponList.class);
                couponIntent.putExtra("card_id", cardId);
                startActivity(couponIntent);
                break;
            case 4:
                Intent pointIntent = new Intent(this, PointList.class);
                pointIntent.putExtra("card_id", cardId);
                startActivity(pointIntent);
                break;
            case 5:
                Intent creditIntent = new Intent(this, CreditList.class);
                creditIntent.putExtra("card_id", cardId);
                startActivity(creditIntent);
                break;
            case 6:
                Intent shopIntent = new Intent(this, ShopList.class);
                shopIntent.putExtra("card_arg", cardId);
                startActivity(shopIntent);
                break;
            case 8:
                Intent helpdeskIntent = new Intent(this, HelpdeskList.class);
                helpdeskIntent.putExtra("card_id", cardId);
                startActivity(helpdeskIntent);
                break;
            default:
                int selectPosition = positionOfTab(tabId);
                if (selectPosition == -1) {
                    ContextUtils.showCustomToast(this, "You are not member of this card.");
                } else {
                    bottomNav.setSelectedItemId(selectPosition);
                }
        }

        loadUnread();
    }

    public static String getCurrentCardId() {
        return currentCardId;
    }

    /**
     * With camera permission the scanner starts for result 13320. Without it, the settings
     * snackbar appears when the rationale flag is set; otherwise the permission is requested with
     * code 1223, which onRequestPermissionsResult answers by starting the same scanner.
     */
    private void openQrScanner() {
        if (this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(CardHomeActivity.this, QrScannerActivity.class), 13320);
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                ContextUtils.showSettingsSnackbar(findViewById(R.id.home_content_block), "For qr scan please allow camera permission", this);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1223);
            }
        }
    }

    /**
     * Only online cards can expire. expire_date is compared in seconds with the clock, and 0 or a
     * missing row means no expiry. Example: expire_date 1000 with the clock at 2000 seconds counts
     * as expired, while 3000 does not.
     */
    private boolean isExpired() {
        long secondsSinceEpoch = System.currentTimeMillis() / 1000;
        if (isOnlineCard()) {
            Cursor query = contentResolver.query(CardProvider.CARDS_URI, new String[]{"expire_date"}, "card_id LIKE ?", new String[]{cardId}, "card_id" + " asc limit 1");
            long expireDate = 0L;
            if (query.moveToNext()) {
                expireDate = query.getLong(0);
                query.close();
            }
            return isOnlineCard() && (expireDate > 0 && expireDate < secondsSinceEpoch);
        } else {
            return false;
        }
    }

    /**
     * Starts OnlineCardTask for this card with an action string (verify, checkflag or loadauto
     * from onCreate), the same names onLoaded branches on. Once busy is set, calls here start
     * nothing.
     */
    private void runStatusTask(String action) {
        if (!busy) {
            OnlineCardTask task = new OnlineCardTask(this, cardId, action);
            task.execute(new Integer[]{0});
        }
    }

    /**
     * Code 1235 passes a grant to the points tab's own scanner; code 1223 comes from openQrScanner
     * and starts the scanner activity. Other codes go to super.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array is ignored entirely, so in that case super is not called
        // either.
        if (grantResults != null && grantResults.length > 0) {
            if (requestCode == 1235) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int posTabQr = positionOfTab(4);
                    if (posTabQr >= 0) {
                        PointsFragment pointsFragment = (PointsFragment) findTabFragment(PointsFragment.class, posTabQr);
                        if (pointsFragment != null) {
                            pointsFragment.openQrScanner();
                        }
                    }
                } else {
                    ContextUtils.showCustomToast(this, getString(R.string.ask_qr_permission));
                }
            } else if (requestCode == 1223) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(CardHomeActivity.this, QrScannerActivity.class), 13320);
                } else {
                    ContextUtils.showCustomToast(this, getString(R.string.ask_qr_permission));
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Stops the loading indicator of the feed fragment on tab id tabNum. Does nothing when that tab
     * or fragment is absent.
     */
    private void clearTabUnread(int tabNum) {
        FeedFragment tabFragment = getTabFragment(tabNum);
        if (tabFragment != null) {
            tabFragment.setLoadingState(false);
        }
    }

    /**
     * Lets code outside the activity clear the static id without holding an instance.
     */
    public static void resetCurrentCardId() {
        currentCardId = null;
    }

    /**
     * Maps a finished task to the tab id whose loading indicator is stopped. For getfeeds, type 0,
     * 1 and 2 map to tabs 1, 2 and 3. For msg and postsmsg it is 8, and for addcomments it is 2.
     * type is unboxed only for getfeeds, so other tasks may pass null.
     */
    private void handleTaskResult(String task, Integer type) {
        if (task.contentEquals("getfeeds")) {
            if (type == 1) {
                clearTabUnread(2);
            } else if (type == 2) {
                clearTabUnread(3);
            } else if (type == 0) {
                clearTabUnread(1);
            }
        } else if (task.contentEquals("msg")) {
            clearTabUnread(8);
        } else if (task.contains("addcomments")) {
            clearTabUnread(2);
        } else if (task.contains("postsmsg")) {
            clearTabUnread(8);
        }
    }

    /**
     * Online cards open OnlineCardImageActivity with a slide animation; other cards open
     * PhotoFullActivity without one. Both receive the id under cardid.
     */
    private void openCoverImage() {
        if (isOnlineCard()) {
            Intent intent = new Intent(this, OnlineCardImageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cardid", cardId);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
            return;
        }
        Intent intent = new Intent(this, PhotoFullActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("cardid", cardId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Replaces cardCursor with the card's row and moves onto it, so getCardName can read columns
     * later without repositioning. The old cursor is closed first, so repeated reloads leave no
     * open cursors behind.
     */
    private void loadCardCursor() {
        if (cardCursor != null) {
            cardCursor.close();
        }
        cardCursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"name", "cat_id", "card_description", "thumb_id"}, "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
        cardCursor.moveToNext();
    }

    /**
     * Picks the cover URL, then loads it with a placeholder; nothing happens without an
     * imageLoader. Online cards use buildImageUrl; other cards use their first image row, else the
     * thumb_id path from the card row. That fallback reads cardApi, so it relies on initViews
     * having created it.
     */
    private void loadCover() {
        String coverUrl;
        if (imageLoader != null) {
            if (isOnlineCard()) {
                coverUrl = buildImageUrl("cover");
            } else {
                // Sorting puts the row with the largest defaultOrder first, with ties broken by
                // the smallest img_order; only that first row is read.
                Cursor imageCursor = contentResolver.query(CardProvider.IMAGES_REAL_URI, new String[]{"img_url"}, "card_id like ? ", new String[]{cardId}, "defaultOrder desc, img_order asc");
                if (imageCursor == null || !imageCursor.moveToNext()) {
                    coverUrl = null;
                } else {
                    coverUrl = imageCursor.getString(imageCursor.getColumnIndex("img_url"));
                }
                if (imageCursor != null) {
                    imageCursor.close();
                }
                if (coverUrl == null) {
                    try {
                        Cursor thumbCursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"thumb_id"}, "card_id LIKE ?", new String[]{cardId}, null);
                        if (thumbCursor != null && thumbCursor.moveToNext()) {
                            try {
                                // thumb_id is appended to baseUrl with crop swapped for full, and
                                // the session token and session id go on as query parameters. A
                                // null thumb_id throws NullPointerException at the replace call.
                                coverUrl = ApiConfig.baseUrl + thumbCursor.getString(thumbCursor.getColumnIndex("thumb_id")).replace("crop", "full");
                                coverUrl = coverUrl + "&token=" + cardApi.getSessionToken() + "&uuid=" + cardApi.getSessionId();
                                thumbCursor.close();
                            } catch (NullPointerException e) {
                                // On a null thumb_id, a card whose id starts with TMP is deleted
                                // together with its images, the update-card action is sent and the
                                // activity finishes. Either way the URL becomes error, which still
                                // goes to the loader below.
                                if (cardId.startsWith("TMP")) {
                                    contentResolver.delete(CardProvider.IMAGES_REAL_URI, " card_id like ?", new String[]{cardId});
                                    contentResolver.delete(CardProvider.CARDS_URI, " card_id like ?", new String[]{cardId});
                                    ContextUtils.sendAction(activityRef, ContextUtils.getStringRes(activityRef, R.string.action_update_card));
                                    finish();
                                }
                                thumbCursor.close();
                                coverUrl = "error";
                            }
                        } else if (thumbCursor != null) {
                            thumbCursor.close();
                        }
                    } catch (Exception e2) {
                        // Any other failure in the fallback deletes the card and its images
                        // whatever its id, announces the update and finishes.
                        contentResolver.delete(CardProvider.CARDS_URI, "card_id like ?", new String[]{cardId});
                        contentResolver.delete(CardProvider.IMAGES_REAL_URI, "card_id like ?", new String[]{cardId});
                        ContextUtils.sendAction(activityRef, ContextUtils.getStringRes(activityRef, R.string.action_update_card));
                        finish();
                    }
                }
            }
            // Runs even after finish was called above; coverUrl is null when neither an image row
            // nor a card row was found.
            imageLoader.loadWithPlaceholder(coverUrl, coverImage, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cover_waiting, null), 0, 0);
        }
    }

    // Reads the unread count; the badge itself always stays hidden.
    private void loadUnread() {
        Cursor cursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"unread_feeds"}, "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
        if (cursor != null && cursor.moveToNext()) {
            cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (badgeView != null) {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Online rows are keyed by _id rather than card_id. Like loadCardCursor, it closes the old
     * cursor and leaves the new one on its first row.
     */
    private void loadSubscriptionCursor() {
        if (subscriptionCursor != null) {
            subscriptionCursor.close();
        }
        subscriptionCursor = contentResolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"subscribed", "price", "publish"}, "_id LIKE ?", new String[]{cardId}, "_id asc limit 1");
        subscriptionCursor.moveToNext();
    }

    /**
     * Builds an image URL of the given type, such as cover, background or icon. Scale follows
     * screen density: above 3 gives 4, above 2 gives 3, above 1 gives 2, otherwise 1; so density
     * 2.0 gives 2 and 2.75 gives 3.
     */
    private String buildImageUrl(String type) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int scale = 1;
        float density = displayMetrics.density;
        if ((double) density > 3.0) {
            scale = 4;
        } else if ((double) density > 2.0) {
            scale = 3;
        } else if ((double) density > 1.0) {
            scale = 2;
        }

        Cursor cursor = getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"image", "img_updated", "level", "level_id"},
                "_id like ?", new String[]{cardId}, null);

        String value;
        // With an online row the URL is imageBaseUrl, the image path with full or crop replaced by
        // the type, then scale and img_updated. Example: image a/full, type icon, scale 3 and
        // img_updated 5 give imageBaseUrl + a/icon/3/5. A non-empty level appends ?level= followed
        // by level_id.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = ApiConfig.imageBaseUrl + cursor.getString(0).replace("full", type).replace("crop", type) +
                    "/" + scale + "/" + cursor.getString(1);
            String level = cursor.getString(2);
            String levelId = cursor.getString(3);
            if (level != null && !level.isEmpty()) {
                value = value + "?level=" + levelId;
            }

            cursor.close();
        } else {
            // Without a row the server endpoint is used, with every OL removed from the id: OL42,
            // type cover and scale 2 give baseUrl + client/getcardimg/42/cover/2/.
            value = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL", "") + "/" + type + "/" + scale + "/";
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Acts only when ContextUtils.isShopDebug is true and extras are enabled. profileComplete
     * defaults to true, so a missing preference dismisses any shown snackbar; false shows an
     * indefinite snackbar whose OK action goes to ProfileOpenClickListener.
     */
    private void showProfileSnackbar() {
        if (ContextUtils.isShopDebug(this)) {
            if (extrasEnabled) {
                boolean profileComplete = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("profileComplete", true);
                if (profileComplete) {
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                } else if (findViewById(R.id.myCoordinatorLayout) != null) {
                    snackbar = Snackbar.make(findViewById(R.id.myCoordinatorLayout), R.string.prevent, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setActionTextColor(ResourcesCompat.getColor(getResources(), R.color.white_opaque, null));
                    snackbar.setAction(android.R.string.ok, new ProfileOpenClickListener(this));
                    View view = snackbar.getView();
                    // Zero padding and bottom gravity pin the snackbar to the bottom edge of the
                    // coordinator layout.
                    view.setPadding(0, 0, 0, 0);
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
                    params.gravity = Gravity.BOTTOM;
                    view.setLayoutParams(params);
                    snackbar.show();
                }
            }
        }
    }

    /**
     * Sets status to D on every row of the given URI whose feed_id matches; onFeedTaskDone calls
     * it for the feeds table and, for comments, the comment table too.
     */
    private void markFeedStatus(String feedId, Uri uri) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "D");
        contentResolver.update(uri, contentValues, "feed_id like ?", new String[]{feedId});
    }

    /**
     * Stores the page's "to" value as the fragment's lastUpdateId. A full page of 10 items calls
     * startLoading, since more may follow; length 7 does not.
     */
    private void deliverTabData(int tabId, Bundle bundle) {
        int posTab = positionOfTab(tabId);
        FeedFragment feedFragment = (FeedFragment) findTabFragment(FeedFragment.class, posTab);
        if (posTab >= 0 && feedFragment != null) {
            feedFragment.lastUpdateId = bundle.getLong("to");
            if (bundle.getInt("length") >= 10) {
                feedFragment.startLoading();
            }
        }
    }

    /**
     * Before the pager exists, builds the whole screen instead; afterwards reloads the information
     * tab (id 9) in place, and does nothing when no InformationFragment is found at that position.
     */
    final void refreshInformation() {
        if (pagerAdapter == null) {
            initViews();
            return;
        }
        InformationFragment infoFrag = (InformationFragment) findTabFragment(InformationFragment.class, positionOfTab(9));
        if (infoFrag != null) {
            infoFrag.setCardId(cardId, true);
            infoFrag.loadCardInfo();
        }

    }

    /**
     * Appends only when enable is true. tabId indexes tabIcons and tabTitles, so it must be 0 to
     * 10, and the order of calls fixes each tab's pager position.
     */
    protected final void addTab(int tabId, boolean enable) {
        if (enable) {
            TabInfo tab = new TabInfo();
            tab.iconRes = tabIcons[tabId];
            tab.tabId = tabId;
            tab.title = tabTitles[tabId];
            tabs.add(tab);
        }
    }

    /**
     * True only when the card row has has_plastic equal to 1; a missing row gives false.
     */
    public final boolean hasPlastic() {
        Cursor cursor = getContentResolver().query(
                CardProvider.CARDS_URI,
                new String[]{"has_plastic"},
                "card_id like ? ",
                new String[]{cardId},
                null);
        boolean hasPlastic = false;
        if (cursor != null && cursor.moveToFirst()) {
            hasPlastic = cursor.getInt(0) == 1;
            cursor.close();
        }
        return hasPlastic;
    }

    public final boolean isValidQr(String scheme) {
        if (scheme.startsWith("ldcd://")) {
            String[] fields = scheme.replace("ybatqbpneq:", "").split(":");
            if (fields.length < 3) {
                return false;
            }

            if (cardId.contentEquals("OL" + (Integer.parseInt(fields[2].substring(1))))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the screen. Order matters: cardApi before loadCover, buildTabs before setupBottomNav
     * and the adapter count, the adapter before setCurrentItem. The body is one try, so an
     * exception is printed and every later step is skipped. It can run more than once, from
     * onCreate, onLoaded, onPostExecute and refreshInformation.
     */
    protected void initViews() {
        try {

            View progress = findViewById(R.id.activity_home_progress);
            progress.setVisibility(View.GONE);

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                // Tints the standard back arrow with the accent color; SRC_ATOP keeps the arrow's
                // shape and replaces its color.
                Drawable upArrow = ContextCompat.getDrawable(activityRef, R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(ContextCompat.getColor(activityRef, R.color.accent), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);

            }

            cardApi = new CardApi(this, ApiConfig.baseUrl);

            buildTabs();

            setupBottomNav();

            View container = findViewById(R.id.create_bar);
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) container.getLayoutParams();
            p.setBehavior(new HomeScrollingBehavior());

            viewPager = (ViewPager) findViewById(R.id.home_viewpager);
            new KeyboardPaddingHelper(this, viewPager).attach();
            pagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), this, cardId);
            // Online cards get one page fewer than tabs: with tabs 0, 1, 9 and 10 the count is 3,
            // and the QR tab, last in the list, has no page because choosing it opens the scanner.
            if (isOnlineCard()) {
                pagerAdapter.setCount(tabs.size() - 1);
            } else {
                pagerAdapter.setCount(tabs.size());
            }

            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(1);
            // tabId is turned into a position here; on an offline card every id maps to 0.
            viewPager.setCurrentItem(positionOfTab(tabId));

            viewPager.addOnPageChangeListener(new CardHomePageChangeListener(this));
            if (noTabFlag) {
                // TouchBlocker consumes every touch, so the pager cannot be swiped.
                viewPager.setOnTouchListener(new TouchBlocker());
                ((BottomNavigationView) findViewById(R.id.bottom_bar)).setVisibility(View.GONE);
            }

            // These two listeners only log the pager height when the layout changes.
            View mainBlock = findViewById(R.id.home_content_block);
            mainBlock.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.d("mymy", "changed1:" + viewPager.getHeight());
                }
            });
            mainBlock.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Log.d("mymy", "changed2:" + viewPager.getHeight());
                        }
                    });

            viewPager.setVisibility(View.VISIBLE);

            // The title comes from getCardName, so it can be null when neither cursor yields a
            // name.
            actionBar.setTitle(getCardName());

            activityRef = this;

            coverImage = findViewById(R.id.iv_cover);

            // The cover opens full screen on click only when extras are enabled.
            if (extrasEnabled) {
                findViewById(R.id.v_cover_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View cntx) {
                        openCoverImage();
                    }
                });
            }

            loadCover();

            ImageView backImage = findViewById(R.id.home_background);
            if (backImage != null && imageLoader != null) {
                // Every card type gets a background URL from buildImageUrl; when no online row
                // matches, it falls back to the getcardimg endpoint.
                imageLoader.loadWithPlaceholder(buildImageUrl("background"), backImage, ResourcesCompat.getDrawable(getResources(), R.drawable.home_bg_android, null), 0, 0);
            }

            progress.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a pager fragment by the tag android:switcher:<pager id>:<item id>, the form
     * FragmentPagerAdapter gives its pages. It returns null before the pager exists, when no
     * fragment has that tag yet, or when the fragment is not of the given type, since the cast
     * error is swallowed.
     */
    protected Fragment findTabFragment(Class type, int position) {
        if (viewPager != null) {
            try {
                String tag = "android:switcher:" + viewPager.getId() + ":" + pagerAdapter.getItemId(position);
                return (Fragment) type.cast(getSupportFragmentManager().findFragmentByTag(tag));
            } catch (ClassCastException e) {
            }
        }
        return null;
    }

    /**
     * Rebuilds tabs from scratch under a lock on the list. Online cards get ids 0, 1, 9 and 10 in
     * that order, so home, feed, information and QR sit at positions 0 to 3; other cards get only
     * id 2. The loop visits every title index, but only these five ids have a case.
     */
    protected final void buildTabs() {
        synchronized (tabs) {
            tabs.clear();
            int len = tabTitles.length;
            for (int i = 0; i < len; i++) {
                switch (i) {
                    case 0:
                        addTab(i, isOnlineCard());
                        break;
                    case 1:
                        addTab(i, isOnlineCard());
                        break;
                    case 2:
                        addTab(i, !isOnlineCard());
                        break;
                    case 9:
                        addTab(i, isOnlineCard());
                        break;
                    case 10:
                        addTab(i, isOnlineCard());
                        break;
                }
            }
        }
    }

    /**
     * Returns null for a missing tab or for a fragment that is not a FeedFragment.
     */
    protected final FeedFragment getTabFragment(int id) {
        int position = positionOfTab(id);
        return position >= 0 ? (FeedFragment) findTabFragment(FeedFragment.class, position) : null;
    }

    public final int getTabId() {
        return tabId;
    }

    public final String getQrArg() {
        return qrArg;
    }

    /**
     * On online cards, a linear search gives the list position of a tab id, or -1 when absent: id
     * 9 in 0, 1, 9, 10 gives 2. On offline cards every id, whatever its value, returns 0, so all
     * lookups by tab id land on the single notes page.
     */
    public int positionOfTab(int id) {
        if (isOnlineCard()) {
            int i = 0;
            while (true) {
                if (i >= tabs.size()) {
                    return -1;
                }
                if (tabs.get(i).tabId == id) {
                    return i;
                }
                i++;
            }
        }
        // Offline cards show only one tab.
        return 0;
    }

    /**
     * Inverse of positionOfTab; a position outside tabs throws IndexOutOfBoundsException.
     */
    public final int tabIdAt(int position) {
        return tabs.get(position).tabId;
    }

    /**
     * Reads name from the card cursor, which the load method left on its row. When that throws or
     * gives null it tries the subscription cursor, and any exception there leaves null.
     */
    @Override
    public final String getCardName() {
        String name;
        try {
            name = cardCursor.getString(cardCursor.getColumnIndex("name"));
        } catch (Exception e) {
            e.printStackTrace();
            name = null;
        }
        if (name == null) {
            String fallback = null;
            try {
                fallback = subscriptionCursor.getString(subscriptionCursor.getColumnIndex("name"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            name = fallback;
        }
        return name;
    }

    /**
     * The OL prefix marks online ids; buildImageUrl strips it, and the QR checks rebuild it as OL
     * plus the scanned card number.
     */
    protected final boolean isOnlineCard() {
        return cardId.startsWith("OL");
    }

    /**
     * The dialog's OK button passes cardCoupon, code, url and msg to sendCardSms on a fresh
     * CardApi; Cancel calls dismisProgress.
     */
    @Override
    public final void confirmSMS(String cardCoupon, String code, String msg, String url) {
        String title = getString(R.string.MSG_SMS_CONFIRM_TITLE);
        String message = getString(R.string.MSG_SMS_CONFIRM_MSG, msg);
        String okText = getString(R.string.ok);
        String cancelText = getString(R.string.cancel);
        final EditText editText = new EditText(this);
        // The password variation masks the typed code.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(editText).setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CardApi cardApi = new CardApi(activityRef, ApiConfig.baseUrl);
                cardApi.sendCardSms(activityRef, cardCoupon, code, url, msg);
            }
        }).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismisProgress();
            }
        }).show();

    }

    /**
     * createProgress and dismisProgress are empty here and not final, so a subclass may supply
     * them.
     */
    @Override
    public void createProgress() {

    }

    @Override
    public void dismisProgress() {

    }

    /**
     * Only online cards have an icon URL; other cards get null.
     */
    @Override
    public final String getIconUrl()  {
        if (isOnlineCard()) {
            return buildImageUrl("icon");
        }
        return null;
    }

    public final void selectHomeTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(positionOfTab(0), true);
        }
    }

    /**
     * A failed fragmentrefresh only stops the information tab's refresh indicator; any other
     * failed load shows a message and closes the screen.
     */
    @Override
    public final void onLoadFailed(String str, String action, ResultResponse response) {
        if (action.contentEquals("fragmentrefresh")) {
            InformationFragment fragment = (InformationFragment) findTabFragment(InformationFragment.class, positionOfTab(9));
            if (fragment != null) {
                fragment.setRefreshing(false);
            }
        } else {
            ContextUtils.showCustomToast(this, "Cannot load this card");
            finish();
        }

    }

    /**
     * Pushes the current pager position, not the tab id, then moves with animation to the page of
     * tabNum.
     */
    public final void pushTabAndSelect(int tabNum) {
        if (viewPager != null) {
            tabHistory.push(viewPager.getCurrentItem());
            viewPager.setCurrentItem(positionOfTab(tabNum), true);
        }
    }

    /**
     * TASK_FEED marks the feed row and refreshes the feed tab (1); TASK_COMMENT marks the row in
     * both the feeds and comment tables, then refreshes notes (2) and feed.
     */
    @Override
    public final void onFeedTaskDone(String task, String feedid) {
        if (task.contentEquals("TASK_FEED")) {
            markFeedStatus(feedid, CardProvider.FEEDS_URI);
            refreshTab(1);
        } else if (task.contentEquals("TASK_COMMENT")) {
            markFeedStatus(feedid, CardProvider.FEEDS_URI);
            markFeedStatus(feedid, CardProvider.COMMENT_FEEDS_URI);
            refreshTab(2);
            refreshTab(1);
        }
    }

    /**
     * Single dispatch point for bundle task results, keyed by task and status; nothing runs once
     * the activity is finishing. Exact matches (contentEquals) and substring matches (contains)
     * are mixed, so order matters: in the failure branch postsmsg is tested before msg because
     * postsmsg also contains msg.
     */
    @Override
    public void onPostExecute(Bundle bundle) {
        String task = bundle.getString("task");
        boolean status = bundle.getBoolean("status");
        if (!isFinishing()) {
            // On success both cursors are reloaded first, so getCardName and the refreshed
            // fragments read the current rows.
            if (status) {
                loadCardCursor();
                loadSubscriptionCursor();
                // apps selects the feed: 0 refreshes the feed tab and passes it the page data, 1
                // refreshes notes and then feed, 2 refreshes tab 3 and passes it the data; other
                // values do nothing more.
                if (task.contentEquals("getfeeds")) {
                    handleTaskResult(task, bundle.getInt("apps"));
                    int typeId = bundle.getInt("apps");
                    if (typeId == 0) {
                        refreshTab(1);
                        deliverTabData(1, bundle);
                    } else if (typeId != 1) {
                        if (typeId == 2) {
                            refreshTab(3);
                            deliverTabData(3, bundle);
                        }
                    } else {
                        refreshTab(2);
                        refreshTab(1);
                    }
                } else if (task.contentEquals("getcoupons")) {
                    clearTabUnread(3);
                    refreshTab(3);
                    deliverTabData(3, bundle);
                } else if (task.contentEquals("msg")) {
                    // A helpdesk lastUpdateId of 0 marks its first load, which is scrolled from
                    // the end; then the bundle's timestamp becomes the new lastUpdateId.
                    handleTaskResult(task, null);
                    refreshTab(8);
                    HelpDeskFragment helpDeskFragment = (HelpDeskFragment) getTabFragment(8);
                    if (helpDeskFragment != null) {
                        if (helpDeskFragment.lastUpdateId == 0) {
                            helpDeskFragment.scrollFromEnd(0);
                        }
                        helpDeskFragment.lastUpdateId = bundle.getLong("timestamp");
                    }
                } else if (task.contentEquals("fullimage")) {
                    handleTaskResult(task, null);
                    Intent intent = new Intent(this, ImageFullActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("card_id", cardId);
                    intent.putExtras(extras);
                    startActivity(intent);
                } else if (task.contains("addcomments")) {
                    // Refreshes the notes tab and the feed tab, then re-enables and clears the
                    // comment box. On an offline card tabs 1 and 2 both resolve to position 0, so
                    // they address the same page.
                    handleTaskResult(task, null);
                    FeedFragment notesTabFragment = getTabFragment(2);
                    if (notesTabFragment != null) {
                        notesTabFragment.onRefresh();
                    }
                    refreshTab(1);
                    if (!isOnlineCard()) {
                        FeedFragment feedTabFragment = getTabFragment(1);
                        if (feedTabFragment != null) {
                            feedTabFragment.onRefresh();
                        }
                    }
                    CommentsFragment commentsFragment = (CommentsFragment) getTabFragment(2);
                    if (commentsFragment != null) {
                        commentsFragment.sendButton.setEnabled(true);
                        commentsFragment.refreshList();
                        commentsFragment.resetComposer();
                        commentsFragment.dismissProgressDialog();
                    }
                } else if (task.contains("Like")) {
                    // Like results refresh the feed tab's adapter through refreshNotes rather than
                    // reloading its list.
                    refreshNotes();
                } else if (task.contains("postsmsg")) {
                    handleTaskResult(task, null);
                    FeedFragment helpDeskTabFragment = getTabFragment(8);
                    if (helpDeskTabFragment != null) {
                        helpDeskTabFragment.onRefresh();
                    }
                    HelpDeskFragment helpDeskFragment = (HelpDeskFragment) getTabFragment(8);
                    if (helpDeskFragment != null) {
                        helpDeskFragment.sendButton.setEnabled(true);
                        helpDeskFragment.clearComposer();
                        helpDeskFragment.dismissProgressDialog();
                    }
                } else if (task.contains("onlinedescription")) {
                    // refreshInformation builds the screen when the pager is missing; otherwise
                    // the home tab reloads its data.
                    handleTaskResult(task, null);
                    refreshInformation();
                    if (pagerAdapter == null) {
                        initViews();
                    } else {
                        HomeFeedFragment homeFeedFragment = (HomeFeedFragment) findTabFragment(HomeFeedFragment.class, positionOfTab(0));
                        if (homeFeedFragment != null) {
                            homeFeedFragment.reloadData();
                        }
                    }
                } else if (bundle.getString("task").contentEquals("privatecardsub")) {
                    if (!bundle.getBoolean("status")) {
                        ContextUtils.showAlert(this, bundle.getString("msg"));
                    } else {
                        ContextUtils.showAlert(this, "Subscribe success");
                    }
                } else if (bundle.getString("task").contentEquals("addpointticket")) {
                    // The success message combines the bundle's new value with the card name;
                    // confirming opens PointList, through PointListOpener, for the card_id the
                    // task returned.
                    if (bundle.getBoolean("status")) {
                        String pointCardId = bundle.getString("card_id");
                        String message = getString(R.string.add_point_success_alert, bundle.get("new"), getCardName());
                        refreshPoints();
                        ContextUtils.showDialog(message, this, new PointListOpener(pointCardId));
                    } else {
                        ContextUtils.showAlert(this, bundle.getString("msg"));
                    }
                } else if (bundle.getString("task").contentEquals("ticketcardsub")) {
                    if (!bundle.getBoolean("status")) {
                        ContextUtils.showAlert(this, bundle.getString("msg"));
                    } else {
                        ContextUtils.showAlert(this, "Subscribe success");
                    }
                }
            } else if (task.contains("addcomments")) {
                // Failed tasks get an alert with the bundle's msg where one applies, and their
                // send buttons or loading indicators are released so the user can try again.
                ContextUtils.showAlert(this, bundle.getString("msg"));
                CommentsFragment commentsFragment = (CommentsFragment) getTabFragment(2);
                if (commentsFragment != null) {
                    commentsFragment.sendButton.setEnabled(true);
                    commentsFragment.dismissProgressDialog();
                }
            } else if (task.contains("addpointticket")) {
                ContextUtils.showAlert(this, bundle.getString("msg"));
            } else if (task.contains("postsmsg")) {
                FeedFragment helpDeskTab = getTabFragment(8);
                if (helpDeskTab instanceof HelpDeskFragment) {
                    ((HelpDeskFragment) helpDeskTab).sendButton.setEnabled(true);
                    ((HelpDeskFragment) helpDeskTab).dismissProgressDialog();
                }
            } else if (task.contains("getcoupons")) {
                clearTabUnread(3);
            } else if (task.contains("msg")) {
                clearTabUnread(8);
            }
        }
    }

    /**
     * Any deletion callback closes the screen; the passed id is not compared with cardId.
     */
    @Override
    public final void onDeleted(String cardId2) {
        finish();
    }

    /**
     * Branches on the action string: fragmentrefresh reloads the information and home tabs, verify
     * opens the cover or the information screen, and any other action reloads the subscription row
     * and builds the screen.
     */
    @Override
    public final void onLoaded(String loadedCardId, boolean isShop, boolean isActive, String action, OnlineCard status) {
        // Set before branching, so after this runStatusTask starts no further status task.
        busy = true;
        if (action.contentEquals("fragmentrefresh")) {
            InformationFragment fragment = (InformationFragment) findTabFragment(InformationFragment.class, positionOfTab(9));
            if (fragment != null) {
                fragment.setRefreshing(false);
                fragment.loadCardInfo();
            }

            if (pagerAdapter == null) {
                initViews();
            } else {
                HomeFeedFragment frag = (HomeFeedFragment) findTabFragment(HomeFeedFragment.class, positionOfTab(0));
                if (frag != null) {
                    frag.reloadData();
                }
            }
        } else if (action.contentEquals("verify")) {
            // verify acts only when the verify extra was set and the card has not expired; shop
            // cards open the cover, other cards move to InformationActivity, with a message when
            // inactive, and this screen finishes.
            boolean isExpired = isExpired();
            if (verifyArg && !isExpired) {
                if (isShop) {
                    loadSubscriptionCursor();
                    openCoverImage();
                } else {
                    Intent intent = new Intent(this, InformationActivity.class);
                    intent.putExtra("cardid", loadedCardId);
                    intent.putExtra("flag", isActive);
                    startActivity(intent);
                    if (!isActive) {
                        ContextUtils.showCustomToast(this, "You are not member of this card.");
                    }
                    finish();
                }
            }
        } else {
            // For checkflag, loadauto and any other action, shop cards open WebActivity when
            // extras are enabled, and non-shop online cards move to InformationActivity and
            // finish. initViews runs in every case of this branch, even after finish.
            loadSubscriptionCursor();
            if (isShop) {
                if (extrasEnabled) {
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("extra.id", loadedCardId);
                    startActivity(intent);
                }
            } else if (isOnlineCard()) {
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("cardid", loadedCardId);
                intent.putExtra("flag", isActive);
                startActivity(intent);
                if (!isActive) {
                    ContextUtils.showCustomToast(this, "You are not member of this card.");
                }
                finish();
            }
            initViews();
        }
    }

    /**
     * Reloads the FeedFragment list at the tab's position; a missing tab, an uncreated fragment or
     * another fragment type does nothing.
     */
    protected void refreshTab(int tabNum) {
        int aPos = positionOfTab(tabNum);
        try {
            FeedFragment frag = (FeedFragment) findTabFragment(FeedFragment.class, aPos);
            if (aPos >= 0 && frag != null) {
                frag.refreshList();
            }
        } catch (ClassCastException e) {
        }
    }

    /**
     * Calls setFlagOn for the card through a new CardApi, then opens WebActivity for it.
     */
    @Override
    public final void loadSubscribeSuccess(String cardId, String str2) {
        new CardApi(this, ApiConfig.baseUrl).setFlagOn(cardId);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra.id", cardId);
        startActivity(intent);
    }

    @Override
    public final int getStatus() {
        return onlineStatus;
    }

    /**
     * Request codes: 10220 is the photo editor, 100 is the username page and 13320 is the QR
     * scanner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The cover is reloaded after the editor returns with any result code, cancelled included.
        if (requestCode == 10220) {
            loadCover();
        }
        // The editor can close this screen too by returning finish set to true.
        if (requestCode == 10220 && resultCode == Activity.RESULT_OK) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.getBoolean("finish")) {
                finish();
            }
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                ContextUtils.setUsername(this, extras.getString("url").split("/")[7]);
            }
        } else if (requestCode == 13320 && resultCode == Activity.RESULT_OK && intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String result = extras.getString("result");
                // The configured default scheme is rewritten to ldcd, so the prefix tests below
                // need only one spelling.
                String qrText = result != null ? result.replace(getString(R.string.default_scheme), "ldcd") : null;
                // A code extra is treated as a ticket serial and added to this card's points,
                // independent of the QR text tests that follow.
                String ticketSerial = extras.getString("code");
                if (ticketSerial != null) {
                    AsyncTask addPointTask = new AddPointTicketTask(this, this);
                    Bundle bundle = new Bundle();
                    bundle.putString("serial", ticketSerial);
                    bundle.putString("cardId", cardId);
                    addPointTask.execute(new Bundle[]{bundle});
                }
                // Prefix tests run in order and the first match wins; any exception, such as too
                // few fields or a non-numeric card number, ends in the Wrong QR alert.
                try {
                    if (qrText != null) {
                        if (!qrText.isEmpty()) {
                            if (qrText.startsWith("ldcd://BP") && this.hasPlastic()) {
                                String[] fields = qrText.split(":");
                                int cardNumber = Integer.parseInt(fields[2].substring(1));
                                String plasticCode = fields[3];
                                Intent plasticIntent = new Intent(this, BindPlasticActivity.class);
                                Bundle plasticExtras = new Bundle();
                                if (cardId.contentEquals("OL" + cardNumber)) {
                                    plasticExtras.putString("card_id", "OL" + cardNumber);
                                    plasticExtras.putString("code", plasticCode);
                                    plasticIntent.putExtras(plasticExtras);
                                    startActivity(plasticIntent);
                                } else {
                                    ContextUtils.showAlert(activityRef, "Invalid Card");
                                }
                            } else if (qrText.startsWith("ldcd://UP")) {
                                // A UP code for this card opens PointList with the whole text
                                // under arg_use_qr.
                                if (isValidQr(qrText)) {
                                    positionOfTab(4);
                                    Intent pointListIntent = new Intent(this, PointList.class);
                                    pointListIntent.putExtra("card_id", cardId);
                                    pointListIntent.putExtra("arg_use_qr", qrText);
                                    startActivity(pointListIntent);
                                } else {
                                    ContextUtils.showAlert(activityRef, "Invalid Card");
                                }
                            } else if (!qrText.startsWith("ldcd://ybatqbpneq:UC") && !qrText.startsWith("ldcd://UC")) {
                                // Every code that is not UC runs through this chain; UC codes are
                                // handled in the final else.
                                if (qrText.startsWith("ldcd://UD")) {
                                    if (isValidQr(qrText)) {
                                        String[] fields = qrText.split(":");
                                        String creditCardId = "OL" + Integer.valueOf(fields[2].substring(1));
                                        String cdid = fields[3];
                                        Intent creditsIntent = new Intent(activityRef, CreditsActivity.class);
                                        creditsIntent.putExtra("cardid", creditCardId);
                                        creditsIntent.putExtra("cdid", cdid);
                                        creditsIntent.putExtra("code", qrText);
                                        activityRef.startActivity(creditsIntent);
                                    } else {
                                        ContextUtils.showAlert(activityRef, "Invalid Card");
                                    }
                                } else if (qrText.startsWith("ldcd://ybatqbpneq:MC") || qrText.startsWith("ldcd://MC")) {
                                    if (!qrText.contains("ybatqbpneq")) {
                                        qrText = qrText.replace("ldcd://MC", "ldcd://ybatqbpneq:MC");
                                    }
                                    int cardNumber = Integer.parseInt(qrText.replace("ldcd://", "").split(":")[2].substring(1));
                                    if (cardId.contentEquals("OL" + String.valueOf(cardNumber))) {
                                        openCoverImage();
                                    } else {
                                        ContextUtils.showAlert(activityRef, "Invalid Card");
                                    }
                                } else if (qrText.startsWith("ldcd://ybatqbpneq:PC") || qrText.startsWith("ldcd://PC:")) {
                                    if (!qrText.contains("ybatqbpneq")) {
                                        qrText = qrText.replace("ldcd://PC", "ldcd://ybatqbpneq:PC");
                                    }
                                    // After normalising, the fields are the segment, PC, card,
                                    // level, an unread field 4 and the otp at field 5; level and
                                    // otp go to PrivateCardSubTask only when the card matches.
                                    String[] fields = qrText.replace("ldcd://", "").split(":");
                                    String privateCardId = "OL" + Integer.valueOf(fields[2].substring(1));
                                    if (cardId.contentEquals(privateCardId)) {
                                        String otp = fields[5];
                                        String level = fields[3];
                                        AsyncTask privateCardSubTask = new PrivateCardSubTask(this, this);
                                        Bundle subArgs = new Bundle();
                                        subArgs.putString("CardID", privateCardId);
                                        subArgs.putString("otp", otp);
                                        subArgs.putString("level", level);
                                        privateCardSubTask.execute(new Bundle[]{subArgs});
                                    } else {
                                        ContextUtils.showAlert(activityRef, "Invalid Card");
                                    }
                                } else if (qrText.startsWith("ldcd://ybatqbpneq:GO") || qrText.startsWith("ldcd://GO:")) {
                                    // GO codes are ignored here.
                                } else if (qrText.startsWith("MT")) {
                                    // MT and TK codes carry no ldcd scheme; the serial is the
                                    // second colon-separated field, so MT:123 gives 123. MT runs
                                    // TicketCardSubTask, TK adds points to this card.
                                    String serial = qrText.split(":")[1];
                                    AsyncTask ticketSubTask = new TicketCardSubTask(this, this);
                                    Bundle ticketArgs = new Bundle();
                                    ticketArgs.putString("serial", serial);
                                    ticketSubTask.execute(new Bundle[]{ticketArgs});
                                } else if (qrText.startsWith("TK")) {
                                    String serial = qrText.split(":")[1];
                                    AsyncTask addPointTask = new AddPointTicketTask(this, this);
                                    Bundle pointArgs = new Bundle();
                                    pointArgs.putString("serial", serial);
                                    pointArgs.putString("cardId", cardId);
                                    addPointTask.execute(new Bundle[]{pointArgs});
                                } else if (hasPlastic()) {
                                    // Cards with plastic treat any remaining text, trimmed, as a
                                    // plastic code.
                                    Intent plasticIntent = new Intent(this, BindPlasticActivity.class);
                                    Bundle plasticExtras = new Bundle();
                                    plasticExtras.putString("card_id", cardId);
                                    plasticExtras.putString("code", qrText.trim());
                                    plasticIntent.putExtras(plasticExtras);
                                    startActivity(plasticIntent);
                                } else if (ContextUtils.isShopDebug(this)) {
                                    // Text equal to ApiConfig.playStoreUrl plus the app id only
                                    // shows a notice; any other text is offered in a dialog, and
                                    // Yes opens it through a view chooser.
                                    if (qrText.equalsIgnoreCase(ApiConfig.playStoreUrl + ContextUtils.getAppId(this))) {
                                        ContextUtils.showAlert(activityRef, "You have already installed the app!");
                                    } else {
                                        pendingLink = qrText;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setTitle("QR Code").setMessage(qrText.concat("\n\nDo you want to open it?"))
                                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        Uri uri = Uri.parse(pendingLink);
                                                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                                                        startActivity(Intent.createChooser(intent, "View"));
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.no), new CancelClickListener());
                                        builder.show();
                                    }
                                } else {
                                    ContextUtils.showAlert(activityRef, "Wrong QR");
                                }
                            } else {
                                // UC codes are normalised to the ybatqbpneq: form, checked against
                                // this card and passed whole as the data URI of CouponActivity.
                                if (!qrText.contains("ybatqbpneq")) {
                                    qrText = qrText.replace("ldcd://UC", "ldcd://ybatqbpneq:UC");
                                }
                                if (isValidQr(qrText)) {
                                    Intent couponIntent = new Intent(this, CouponActivity.class);
                                    // FLAG_ACTIVITY_NO_HISTORY keeps the coupon screen out of the
                                    // back stack.
                                    couponIntent.setFlags(couponIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    couponIntent.setData(Uri.parse(qrText));
                                    startActivity(couponIntent);
                                } else {
                                    ContextUtils.showAlert(activityRef, "Invalid Card");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                    ContextUtils.showAlert(activityRef, "Wrong QR");
                }
            }
        }
        // super runs after every branch, including those that called finish.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onAllFinished() {
        
    }

    @Override
    public final void onAttatchAgain() {

    }

    @Override
    public final void onBackPressed() {

        // Back first returns to page 0; only from page 0 does the default back handling run. The
        // slide transition is set in both cases.
        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }

        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    @Override
    public final void onCancelled() {

    }

    /**
     * Order: resources and tabTitles, window flags, layout, toolbar and insets, state from the
     * intent or saved bundle, cursors, then the start decision. tabTitles must exist before
     * initViews, and the layout before any findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        imageLoader = ImageLoader.getInstance(this);
        contentResolver = getContentResolver();

        // Index is the tab id, parallel to tabIcons, with 11 entries for ids 0 to 10; index 7
        // repeats the coupons title.
        tabTitles = new String[]{
                getResources().getString(R.string.tab_home),
                getResources().getString(R.string.tab_feed),
                getResources().getString(R.string.tab_notes),
                getResources().getString(R.string.tab_coupons),
                getResources().getString(R.string.tab_point),
                getResources().getString(R.string.tab_credit),
                getResources().getString(R.string.tab_order),
                getResources().getString(R.string.tab_coupons),
                getResources().getString(R.string.tab_helpdesk), ///8
                getResources().getString(R.string.tab_info),//9
                getResources().getString(R.string.action_qr)};

        activityRef = this;
        // Action names that the receiver in onResume compares against; setStarred broadcasts the
        // update action as well.
        updateCardAction = getResources().getString(R.string.action_update_card);
        logoutAction = getResources().getString(R.string.action_logout);

        if (extrasEnabled) {
            // Content runs under the status bar. The insets listener below makes up for that.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        System.currentTimeMillis();

        setContentView(R.layout.activity_testandroidtab);

        System.currentTimeMillis();

        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);

        if (extrasEnabled) {
            toolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    // A touch opens the cover once, on press.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        openCoverImage();
                        return true;
                    }
                    return false;
                }
            });
        }

        final View activityRootView = findViewById(R.id.coordinatorlayout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        setSupportActionBar(toolbar);

        // Sets the collapsing toolbar's height to the top inset plus 96 dp: with density 3 and a
        // 72 px inset it is 72 + 288 = 360 px. The insets then go on to the root view's default
        // handling.
        ViewCompat.setOnApplyWindowInsetsListener(activityRootView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                int topInset = insets.getSystemWindowInsetTop();
                int bottomInset = insets.getStableInsetBottom();
                Log.d("MainActivity", String.format("%s %s", topInset, bottomInset));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) collapsingToolbar.getLayoutParams();
                params.height = topInset + (int) (collapsingToolbar.getContext().getResources().getDisplayMetrics().density * 96.0F);
                collapsingToolbar.setLayoutParams(params);
                ViewCompat.onApplyWindowInsets(v, insets);
                return insets;
            }
        });

        System.currentTimeMillis();
        actionBar = getSupportActionBar();

        // A fresh start reads everything from the intent. A recreation restores only card_id,
        // onlinestatus, tab_id, notab_flag and chcekflagarg, so verifyArg, qrArg and the point
        // confirmation keep their defaults.
        boolean cardNotSet = savedInstanceState == null;
        if (cardNotSet) {
            Intent intent = getIntent();
            cardId = intent.getStringExtra("card_id");

            noTabFlag = intent.getBooleanExtra("notab_flag", false);

            onlineStatus = intent.getIntExtra("onlinestatus", 0);
            // tab_id defaults to 1, the feed tab.
            tabId = intent.getIntExtra("tab_id", 1);
            verifyArg = intent.getBooleanExtra("argverify", false);

            qrArg = intent.getStringExtra("qrarg");

            String confirm = intent.getStringExtra("confirm");

            remark = intent.getStringExtra("remark");
            tid = intent.getStringExtra("tid");
            // confirm arrives as a string and is parsed with Integer.valueOf, so a non-numeric
            // value throws here.
            if (confirm != null) {
                pointConfirm = Integer.valueOf(confirm);
            }
        } else {
            checkFlagArg = savedInstanceState.getBoolean("chcekflagarg", false);
            noTabFlag = savedInstanceState.getBoolean("notab_flag", false);
            cardId = savedInstanceState.getString("card_id");
            onlineStatus = savedInstanceState.getInt("onlinestatus");
            tabId = savedInstanceState.getInt("tab_id");

        }
        loadCardCursor();
        loadSubscriptionCursor();
        // The card counts as found when exactly one card row matches and, for online cards,
        // exactly one online row as well.
        boolean canFindCard = true;
        if (isOnlineCard()) {
            int i = 0;
            if (cardCursor == null || cardCursor.getCount() != 1) {
                canFindCard = false;
            }
            if (subscriptionCursor != null && subscriptionCursor.getCount() == 1) {
                i = 1;
            }
            if (!canFindCard || i == 0) {
                canFindCard = false;
            }
        } else if (cardCursor == null || cardCursor.getCount() != 1) {
            canFindCard = false;
        }
        // Published for getCurrentCardId before any branch below can finish the activity.
        currentCardId = cardId;
        // pin is read raw; starring stores a seconds value there, so pinState may hold a large
        // number until onCreateOptionsMenu passes it to setStarred.
        Cursor cursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"pin"}, "card_id LIKE ?", new String[]{cardId}, null);
        int pinValue = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            pinValue = cursor.getInt(cursor.getColumnIndex("pin"));
        }
        if (cursor != null) {
            cursor.close();
        }
        pinState = pinValue;

        // An expired card moves to InformationActivity. A found card builds the screen at once,
        // opening the cover too when verify was requested. Otherwise a status task runs with
        // verify, checkflag or loadauto, and the screen is built later in onLoaded.
        boolean expired = isExpired();
        if (expired) {
            Intent intent = new Intent(this, InformationActivity.class);
            intent.putExtra("cardid", cardId);
            startActivity(intent);
            finish();
        } else if (canFindCard && verifyArg && !expired) {
            loadSubscriptionCursor();
            initViews();
            openCoverImage();
        } else if (canFindCard) {
            loadSubscriptionCursor();
            initViews();
        } else if (verifyArg) {
            runStatusTask("verify");
        } else if (!checkFlagArg && !canFindCard) {
            runStatusTask("checkflag");
        } else if (!canFindCard) {
            runStatusTask("loadauto");
        }

        // pageHelper exists only in this case; while it is set, the home button in
        // onOptionsItemSelected is consumed without closing the screen.
        if (ContextUtils.isShopDebug(this) && extrasEnabled) {
            pageHelper = new PageHelper();
            LayoutInflater.from(this);
            showProfileSnackbar();
        }
    }

    /**
     * The menu is inflated only with extras enabled. setStarred(pinState) syncs the icon; because
     * its argument equals pinState no row is written. Edit is hidden for online cards, QR in every
     * case, and star when isShopDebug is true.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (extrasEnabled) {
            getMenuInflater().inflate(R.menu.detailcard, menu);
            starMenuItem = menu.findItem(R.id.action_star);
            setStarred(pinState);
            MenuItem editItem = menu.findItem(R.id.action_edit);
            MenuItem locationItem = menu.findItem(R.id.action_location);
            locationMenuItem = locationItem;

            if (locationItem != null) {
                locationItem.setVisible(hasLocation);
            }
            if (isOnlineCard()) {
                editItem.setVisible(false);
            }
            MenuItem qrMenu = menu.findItem(R.id.action_qr);
            MenuItem starMenu = menu.findItem(R.id.action_star);
            if (ContextUtils.isShopDebug(this)) {
                starMenu.setVisible(false);
                qrMenu.setVisible(false);
            } else {
                starMenu.setVisible(true);
                qrMenu.setVisible(false);
            }
            if (!extrasEnabled) {
                starMenu.setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the static id, unregisters both receivers and closes both cursors, nulling each field
     * afterwards.
     */
    @Override
    public void onDestroy() {
        currentCardId = null;

        if (cardReceiver != null) {
            unregisterReceiver(cardReceiver);
            cardReceiver = null;
        }
        if (paymentReceiver != null) {
            unregisterReceiver(paymentReceiver);
            paymentReceiver = null;
        }
        if (cardCursor != null) {
            cardCursor.close();
            cardCursor = null;
        }
        if (subscriptionCursor != null) {
            subscriptionCursor.close();
            subscriptionCursor = null;
        }
        super.onDestroy();
    }

    /**
     * Home closes the screen with the back slide unless pageHelper is set. Edit opens
     * PhotoCardEdit for request 10220, handled in onActivityResult. Star toggles pinState between
     * 0 and 1 through setStarred.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                if (pageHelper != null) {
                    return true;
                }
                finish();
                overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
                return true;
            case R.id.action_qr:
                openQrScanner();
                break;
            case R.id.action_edit:
                Intent intent = new Intent(this, PhotoCardEdit.class);
                Bundle bundle = new Bundle();
                bundle.putString("card_id", cardId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 10220);
                break;
            case R.id.action_star:
                if (pinState == 1) {
                    setStarred(0);
                } else {
                    setStarred(1);
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected final void onPause() {
        super.onPause();
    }

    @Override
    protected final void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
    }

    @Override
    public final void onPreExecute() {

    }

    /**
     * Re-registers the broadcast receiver on each resume, unregistering the previous instance
     * first so only one is active; it stays registered through pause and stop until the next
     * resume or onDestroy. supportInvalidateOptionsMenu makes onCreateOptionsMenu run again with
     * the current pinState.
     */
    @Override
    protected void onResume() {

        super.onResume();
        AppEventsLogger.activateApp(getApplication());
        supportInvalidateOptionsMenu();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("updatehelpdesk");
        intentFilter.addAction("updatecoupon");
        intentFilter.addAction("updatepoint");
        intentFilter.addAction("updatecredit");
        intentFilter.addAction("updateinformation");
        intentFilter.addAction("dismiss_point");
        intentFilter.addAction("confirm_point");
        intentFilter.addAction("update_profile");
        intentFilter.addAction(updateCardAction);
        intentFilter.addAction(logoutAction);
        // The filter carries the account authority category; the update broadcast sent by
        // setStarred adds the same category.
        intentFilter.addCategory(getString(R.string.account_authority));
        if (cardReceiver != null) {
            unregisterReceiver(cardReceiver);
        }
        cardReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // logout moves to WelcomeActivity and finishes, updateinformation and the card
                // update action reload card data, and each remaining action refreshes one tab or,
                // for confirm_point, closes the screen.
                if (action.contentEquals(logoutAction)) {
                    startActivity(new Intent(CardHomeActivity.this, WelcomeActivity.class));
                    ContextUtils.logOutAndRestart();
                    finish();
                } else if (action.contentEquals("updateinformation")) {
                    refreshInformation();
                } else {
                    if (action.contentEquals("updatecoupon")) {
                        refreshTab(3);
                        CouponFragment couponFragment = (CouponFragment) findTabFragment(CouponFragment.class, positionOfTab(3));
                        if (couponFragment != null) {
                            couponFragment.restart();
                        }
                        refreshFeeds();
                    } else if (action.contentEquals(updateCardAction)) {
                        try {
                            loadSubscriptionCursor();
                            loadCardCursor();
                            refreshInformation();
                            loadUnread();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else if (action.contentEquals("updatehelpdesk")) {
                        refreshTab(8);
                    } else if (action.contentEquals("updatepoint")) {
                        refreshPoints();
                    } else if (action.contentEquals("updatecredit")) {
                        int posTab = positionOfTab(5);
                        if (posTab >= 0) {
                            CreditListFragment creditListFragment = (CreditListFragment) findTabFragment(CreditListFragment.class, posTab);
                            if (creditListFragment != null) {
                                creditListFragment.onRefresh();
                            }
                        }
                    } else if (action.contentEquals("confirm_point")) {
                        finish();
                        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
                    } else if (action.contentEquals("dismiss_point")) {
                        int posTab = positionOfTab(4);
                        // Unlike the other handlers, position 0 is excluded here. The msg extra
                        // goes to the points fragment's dismissConfirm, with PointTabListener's
                        // reset as the alternative on a cast failure.
                        if (posTab > 0) {
                            String message = intent.getExtras().getString("msg");
                            try {
                                PointsFragment pointsFragment = (PointsFragment) findTabFragment(PointsFragment.class, posTab);
                                if (pointsFragment != null) {
                                    pointsFragment.dismissConfirm(message);
                                }
                            } catch (ClassCastException e) {
                                try {
                                    PointTabListener pointTabListener = (PointTabListener) findTabFragment(PointTabListener.class, posTab);
                                    if (pointTabListener != null) {
                                        pointTabListener.resetPointTab();
                                    }
                                } catch (Exception exception2) {
                                    exception2.printStackTrace();
                                }
                            }
                        }
                    } else if (action.contentEquals("update_profile")) {
                        showProfileSnackbar();
                    }
                }
            }
        };
        registerReceiver(cardReceiver, intentFilter);

    }

    @Override
    protected final void onSaveInstanceState(Bundle bundle) {
        // Nothing of this class is saved without a card id. The keys must match those onCreate
        // reads back, including the spelling chcekflagarg.
        if (cardId != null) {
            bundle.putString("card_id", cardId);
            bundle.putInt("onlinestatus", onlineStatus);
            bundle.putInt("tab_id", tabId);
            bundle.putBoolean("chcekflagarg", checkFlagArg);
            bundle.putBoolean("notab_flag", noTabFlag);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * One-shot: the first call after a confirm extra returns remark, tid and point and clears
     * pointConfirm, so later calls return null.
     */
    @Override
    public final Bundle getPointBundle() {
        Bundle bundle = null;
        if (pointConfirm != null) {
            bundle = new Bundle();
            bundle.putString("remark", remark);
            bundle.putString("tid", tid);
            bundle.putInt("point", pointConfirm);
            pointConfirm = null;
        }

        return bundle;
    }

    @Override
    public final void onProgressUpdate(Bundle bundle) {

    }

    /**
     * Refreshes the feed tab only when it holds a FeedFragment2; refreshNotes below reaches the
     * same tab but only refreshes its adapter.
     */
    public void refreshFeeds() {
        FeedFragment2 feedFragment;
        int posTabFeed = positionOfTab(1);
        try {
            feedFragment = (FeedFragment2) findTabFragment(FeedFragment2.class, posTabFeed);
            if (posTabFeed >= 0 && feedFragment != null) {
                feedFragment.onRefresh();
            }
        } catch (ClassCastException e) {
        }

    }

    public void refreshNotes() {
        FeedFragment2 fragment;
        int posTabFeed = positionOfTab(1);
        try {
            fragment = (FeedFragment2) findTabFragment(FeedFragment2.class, posTabFeed);
            if (posTabFeed >= 0 && fragment != null) {
                fragment.refreshAdapter();
            }
        } catch (ClassCastException e) {
        }

    }

    /**
     * Reloads point history on the points tab (id 4); on a cast failure, it resets the tab through
     * PointTabListener. A missing tab does nothing.
     */
    protected void refreshPoints() {
        PointsFragment pointsFragment;
        int posTab = positionOfTab(4);
        try {
            pointsFragment = (PointsFragment) findTabFragment(PointsFragment.class, posTab);
            if (posTab >= 0 && pointsFragment != null) {
                pointsFragment.reloadHistory();
            }
        } catch (ClassCastException e2) {
            PointTabListener pointTabListener = (PointTabListener) findTabFragment(PointTabListener.class, posTab);
            if (posTab >= 0 && pointTabListener != null) {
                pointTabListener.resetPointTab();
            }
        }

    }

    @Override
    public final void showConsent(String phoneWithZero) {
    }

    public final void setStarred(int pin) {
        // pin 0 unstars and any other value stars. pinState and the icon change only once the
        // menu item exists.
        boolean changed = pin != pinState;
        if (starMenuItem != null) {
            if (pin == 0) {
                pinState = 0;
                starMenuItem.setIcon(R.drawable.ic_star_menu);
            } else {
                pinState = 1;
                starMenuItem.setIcon(R.drawable.ic_star_active);
            }
        }
        // Only a real change is written: starring stores the current seconds as pin with flag P,
        // unstarring stores 0 with flag U, and both set changed to now. The update action is then
        // broadcast, and this screen's own receiver answers it by reloading its cursors.
        if (changed) {
            ContentValues values = new ContentValues();
            int currentSec = (int) (System.currentTimeMillis() / 1000);
            if (pin == 0) {
                values.put("pin", Integer.valueOf(0));
                values.put("flag", "U");
            } else {
                values.put("pin", Integer.valueOf(currentSec));
                values.put("flag", "P");
            }
            values.put("changed", Integer.valueOf(currentSec));
            contentResolver.update(CardProvider.CARDS_URI, values, "card_id like ?", new String[]{cardId});
            Intent intent = new Intent();
            intent.setAction(getString(R.string.action_update_card));
            intent.addCategory(getString(R.string.account_authority));
            sendBroadcast(intent);
        }
    }

    /**
     * Cancels the payment alarm and registers a fresh PaymentReceiver for incoming SMS at the
     * highest priority; the previous receiver is unregistered first, and onDestroy unregisters the
     * last one.
     */
    @Override
    public final void watingSMS(String phone, String code, String phonenumber) {
        ContextUtils.cancelPaymentAlarm(this);
        if (paymentReceiver != null) {
            unregisterReceiver(paymentReceiver);
        }
        paymentReceiver = new PaymentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(paymentReceiver, filter);
    }

    /**
     * Dialog button that opens PointList for the card id the add-point task returned; NO_HISTORY
     * keeps that list out of the back stack.
     */
    final class PointListOpener implements DialogInterface.OnClickListener {
        private String cardId;

        PointListOpener(String cardId) {
            this.cardId = cardId;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(activityRef, PointList.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("card_id", cardId);
            startActivity(intent);
        }
    }
}
