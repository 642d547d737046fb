/*
 * Shows the detail screen for one loyalty card and keeps it in sync with the card records held by
 * CardProvider. The fragment takes its card id either from setCardId or from the arguments read in
 * onCreateView. loadCardInfo then reads the owned-card table (CARDS_URI) and the online-card table
 * (CARDS_ONLINE_URI) and fills every block: image and status badge, name, dates, buy or renew
 * button, notification and hide switches, map, referrer, plastic card, level and branch.
 * Background tasks are given this fragment as their listener. onPostExecute handles their result
 * bundles by the "task" key, either updating the view in place or calling loadCardInfo again.
 * Dialog buttons share one DialogInterface handler, and the dialogAction field records which
 * dialog was opened last.
 */
package com.synera.cards.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.synera.cards.client.BranchesActivity;
import com.synera.cards.client.MapActivity;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.client.view.RoundedCornersTransformation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.bumptech.glide.request.RequestOptions;

import app.task.BindReferrerTask;
import app.task.DeleteCardTask;
import app.task.OnlineCardTask;
import app.task.SearchOoiByOoiTask;
import app.task.SearchOoiTask;
import app.task.BaseTask;

import app.util.ContextUtils;
import app.util.ImageLoader;

import app.ui.AnalyticsFragment;

import app.config.ApiConfig;

public class InformationFragment extends AnalyticsFragment implements PaymentProcess.PaymentListener, View.OnClickListener, DialogInterface.OnClickListener, BaseTask.TaskListener,
        SwipeRefreshLayout.OnRefreshListener
{

    /**
     * A 4x5 colour matrix in row-major order. Each of the red, green and blue outputs becomes the
     * same weighted sum, 0.3R + 0.3G + 0.33B, and alpha is passed through unchanged, so any image
     * it filters turns grey.
     */
    float[] grayMatrix = {0.3f, 0.3f, 0.33f, 0, 0
            , 0.3f, 0.3f, 0.33f, 0, 0
            , 0.3f, 0.3f, 0.33f, 0, 0
            , 0, 0, 0, 1, 0};
    /**
     * Key of the current card in both tables. Every query in this class matches it with LIKE
     * against card_id or _id, so it must be set before loadCardInfo or any setter below runs.
     */
    String cardId;
    /**
     * Host activity cast in onAttach. It is null when the host does not implement
     * CardStatusProvider, and then the status 1 and 3 branches of the badge logic are skipped.
     */
    CardStatusProvider statusProvider;

    private OnlineCard card;
    /**
     * 1 when the online row's subscribed column is "Y", 2 when it is "W", 0 otherwise. The buy
     * button's state is chosen from this value.
     */
    private int subscriptionState = 0;
    private View rootView;
    private ContentResolver contentResolver;
    private boolean isOwner;
    private boolean isExpired;
    private boolean isNearExpire ;
    private boolean isNewCard ;
    /**
     * Built once from grayMatrix and applied to the card image only when the card is expired.
     */
    private ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
    /**
     * Mirrors the swipe spinner so that onRefresh does not start a second refresh task while one
     * is already shown.
     */
    private boolean isRefreshing = false;
    /**
     * Tells the shared dialog click handler which confirm was shown: 2 for card removal, 1 for the
     * referrer input.
     */
    private int dialogAction = 0;

    /**
     * Static, so it is shared by every instance. It is dismissed both by the referrer result and
     * by onCancelled.
     */
    public static ProgressDialog progressDialog = null;

    TextView plasticNameView;
    /**
     * Inflated once in onCreateView and reused by every referrer dialog, which is why
     * showReferrerDialog detaches it from its previous parent first.
     */
    View refererDialogView;
    private EditText refererInput;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Only stores the values and loads nothing. Call loadCardInfo or onRefresh afterwards to show
     * the new card.
     */
    public final void setCardId(String id, boolean isOwner){
        this.cardId = id;
        this.isOwner = isOwner;
    }

    /**
     * Stores a manual override for the hide flag in mhide and leaves the synced hide column alone.
     * The value 0 means "follow hide", 2 means forced hidden and 1 means forced visible. For
     * example, with hide = 1 and isHidden = true the request already matches the stored value, so
     * mhide is reset to 0. With hide = 0 and isHidden = true, mhide becomes 2. loadCardInfo
     * decodes the pair the same way.
     */
    public final void setHidden(boolean isHidden){
        ContentResolver resolver = getActivity().getContentResolver();
        Uri cardUri = CardProvider.CARDS_URI;
        String cardSelection = "card_id like ? ";

        // Needs an attached activity. Nothing is written when no row matches cardId.
        Cursor cursor = resolver.query(cardUri, new String[]{"hide"} , cardSelection,new String[]{cardId},null);
        if( cursor != null && cursor.moveToFirst() ){
            int noti = cursor.getInt(0);
            int secondValue = isHidden ? 2 : 1;
            // True when the requested state equals the synced value, in which case the override is
            // cleared instead of stored.
            boolean isOverrideNoti = (noti == 1) == isHidden;

            ContentValues cv = new ContentValues();
            cv.put("mhide", isOverrideNoti ? 0 : secondValue);

            resolver = getActivity().getContentResolver();
            resolver.update(cardUri, cv, "card_id like ? ", new String[]{cardId});
        }
        if( cursor != null ){
            cursor.close();
        }
    }


    /**
     * Same override scheme as setHidden, applied to the noti and mnoti columns. For example, noti
     * = 1 and isNoti = false gives mnoti = 1, forced off, while isNoti = true clears it to 0.
     */
    public final void setNotified(boolean isNoti){
        ContentResolver resolver = getActivity().getContentResolver();
        Uri cardUri = CardProvider.CARDS_URI;
        String cardSelection = "card_id like ? ";

        Cursor cursor = resolver.query(cardUri, new String[]{"noti"} , cardSelection,new String[]{cardId},null);
        if( cursor != null && cursor.moveToFirst() ){
            int noti = cursor.getInt(0);
            int secondValue = isNoti ? 2 : 1;
            boolean isOverrideNoti = (noti == 1) == isNoti;

            ContentValues cv = new ContentValues();
            cv.put("mnoti", isOverrideNoti ? 0 : secondValue);

            resolver = getActivity().getContentResolver();
            int no = resolver.update(cardUri, cv, "card_id like ? ", new String[]{cardId});
            Log.d("mymylo", "no:" + no);
        }
        if( cursor != null ){
            cursor.close();
        }
    }


    /**
     * Before onCreateView has created swipeRefresh this does nothing, not even update the flag. An
     * early onRefresh therefore starts its task without marking a refresh as running.
     */
    public final void setRefreshing(boolean isRefreshing){
        if( swipeRefresh != null ) {
            this.isRefreshing = isRefreshing;
            swipeRefresh.setRefreshing(isRefreshing);
        }
    }

    /**
     * Implemented by a host activity that wants to influence the badge. loadCardInfo treats 1 as
     * "new" and 3 as "needs verification".
     */
    public interface CardStatusProvider{
        int getStatus();
    }

    /**
     * Shows a placeholder first, then loads a static map image of the given place id with this
     * card's marker pinned on it. Tapping the image opens MapActivity for the card.
     */
    private void loadMapSnippet(String ooi) {
        ImageView mapView = (ImageView)rootView.findViewById(R.id.fragment_info_map);
        mapView.setImageResource(R.drawable.ic_cover_waiting);
        // The marker URL drops the "OL" text from the card id, so "OL123" becomes "123".
        String markerUrl = ApiConfig.URL + "client/getcardimg/"
                +cardId.replace("OL", "")
                +"/marker";
        String name = ooi;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            (getActivity()).getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
            int margin = 16;
            // The width is expressed in density-independent units, minus a 16 unit margin. A 1080
            // px wide screen at density 3 gives 1080 / 3 - 16 = 344.
            int width = (int) ( displayMetrics.widthPixels / displayMetrics.density - margin);
            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Intent i = new Intent( getActivity(), MapActivity.class);
                    i.putExtra("cardid",cardId);
                    startActivity(i);
                }
            });

            int height = 150;
            // The format arguments fill, in order, the place id, width, height and marker URL. The
            // current time in milliseconds is appended as the refresh value, so each call requests
            // a different URL.
            String urlImage = String.format("https://mmmap15.synera.com/mmmap/snippet/?HD=1&locale=th&zoom=15&ooi=%s&width=%d&height=%d&pinmark=icon:%s;offsetX:center;offsetY:bottom;&refresh="
                    +System.currentTimeMillis(), name, width, height, markerUrl);
            Log.d("mymy url",urlImage);
            // Any NullPointerException in this block, such as getActivity returning null once
            // detached, is caught below. The view then keeps the waiting placeholder.
            ImageLoader.getInstance(getContext()).loadWithPlaceholder(urlImage , mapView
                    , ResourcesCompat.getDrawable(getResources(),R.drawable.ic_cover_waiting,null)
                    , 0 , 0);
        } catch ( NullPointerException e){

        }
    }

    /**
     * Returns the tags of the card, preferring the online row and falling back to the owned row
     * when that value is null, the text "null" or empty. If several rows match, the last one wins.
     * The result is "" when neither table has a value.
     */
    private String loadTags(){
        String tag = "";
        Cursor cursor = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI
                , new String[]{"tags"} ,String.format("%s like ?", "_id")
                ,new String[]{cardId},null);
        while (cursor.moveToNext()){
            tag = cursor.getString(0);
        }
        cursor.close();

        // A literal "null" string is treated the same as a missing value, here and in the other
        // tag and place-id checks.
        if( tag == null || tag.contentEquals("null") || tag.length() < 1){
            cursor = getActivity().getContentResolver().query(CardProvider.CARDS_URI
                    ,new String[]{"tags"}
                    ,String.format("%s like ?","card_id")
                    ,new String[]{cardId}
                    ,null);
            tag = "";
            while (cursor.moveToNext()){
                tag = cursor.getString(0);
            }
            cursor.close();
        }
        return  tag;
    }

    /**
     * Maps a Monday-first index to a short localised day name padded on the right to five
     * characters. Month 1 is February in Calendar, and 5 February 2018 was a Monday, so value 0
     * gives Monday and 6 gives Sunday. For example, "Mon" becomes "Mon  ".
     */
    public static String  getDayName(int value, Locale locale){
        Calendar cal = Calendar.getInstance();
        cal.set(2018, 1, 5 + value );
        String strDate = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale );
        Log.d("date name:", value+";"+strDate);
        return String.format("%1$-5s",strDate);
    }





    /**
     * Returns the online row's plastic_code with every space removed, for example "1234 5678"
     * becomes "12345678". It returns null when there is no row or the column is null.
     */
    final String loadPlasticCode(){
        Cursor cursor = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI
                , new String[]{"plastic_code"}
                , "_id like ? "
                , new String[]{ cardId }
                , null);

        String plastic_code = null;
        if(cursor != null && cursor.moveToFirst()) {
            plastic_code  = cursor.getString(0);
            if( plastic_code != null){
                plastic_code = cursor.getString(0).replace(" ", "");
            }
            cursor.close();
        }
        return plastic_code;
    }



    /**
     * Sets the buy button text and enabled state from the online row, and stores the parsed price
     * in card.price for the payment flow. Callers may override the text or enabled state
     * afterwards.
     */
    private void updateBuyButton(Button buyAction, boolean isRenew ){
        TextView renewInfo = (TextView)rootView.findViewById(R.id.fragment_info_renew);
        // Starts enabled with the default label. Every branch below either keeps it enabled or
        // disables it.
        buyAction.setEnabled(true);
        renewInfo.setText( getResources().getString(R.string.card_info_button_buy));
        boolean isOl = false;
        boolean isSelfSubscribe = false;
        Cursor cs = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"publish"}, "_id like ? "
                , new String[]{cardId}, null);
        if(cs != null && cs.moveToFirst()) {
            // Any publish value other than "Y" counts as in-store only. The self_subscribe lookup
            // is then skipped.
            isOl = !cs.getString(0).contentEquals("Y");
            cs.close();
        }
        if (!isOl) {
            cs = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"self_subscribe"}, "_id like ? "
                    , new String[]{cardId}, null);
            if(cs != null && cs.moveToFirst()) {
                isSelfSubscribe = cs.getInt(0) != 0;
                cs.close();
            }
        }
        // A card that is not published, or does not allow self subscription, can only be bought at
        // a store, so the button is disabled with that label.
        if( (isOl || !isSelfSubscribe)){
            buyAction.setText(R.string.card_info_button_atstore );
            buyAction.setEnabled(false);

        } else {

            // Uses the resolver cached in onAttach. price stays "0" when no row matches.
            cs =  contentResolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"price"},  "_id like ?"
                    , new String[]{cardId}, null);
            String price = "0";
            if( cs != null && cs.getCount() > 0) {
                cs.moveToFirst();
                price = cs.getString(0);

            }
            // Integer.valueOf throws NumberFormatException on a non-numeric price, so the column
            // must hold a whole number.
            card.price = Integer.valueOf(price);

            // Both price branches show the renew label when isRenew is true. They differ only for
            // a plain purchase: a free card shows the buy label, a paid card shows the formatted
            // price in THB.
            if( price.contentEquals("0" ) ){
                if( isRenew ){
                    buyAction.setText(getResources().getString(R.string.card_info_renew));
                    renewInfo.setVisibility(View.VISIBLE);
                } else {
                    renewInfo.setVisibility(View.INVISIBLE);
                    buyAction.setText(getResources().getString(R.string.card_info_button_buy));
                }
            } else {
                if( isRenew){
                    buyAction.setText(getResources().getString(R.string.card_info_renew));
                    renewInfo.setVisibility(View.VISIBLE);
                } else {
                    renewInfo.setVisibility(View.INVISIBLE);
                    buyAction.setText( ContextUtils.formatCurrencyOrFree(getActivity(), card.price, "THB"));
                }
            }

        }

    }

    /**
     * GONE rather than INVISIBLE, so a hidden block takes no space in the layout.
     */
    private void setViewVisible(int id, boolean isVisible) {
        View view = rootView.findViewById(id);
        if( isVisible){
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * When shown, the button gets a tinted icon, the accent text colour and this fragment as its
     * click listener, which opens BranchesActivity.
     */
    private void setBranchesButton(boolean isShow){
        Button btn = (Button) rootView.findViewById(R.id.fragment_info_branches);
        if( isShow) {
            Drawable icon = DrawableCompat.wrap( ResourcesCompat.getDrawable(getResources(), R.drawable.ic_allbrances, null));
            DrawableCompat.setTint(icon,ResourcesCompat.getColor(getResources(), R.color.accent, null ));
            btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
            btn.setTextColor(  ResourcesCompat.getColor(getResources(), R.color.accent, null) );
        }else {
            btn.setVisibility(View.GONE);
        }
    }

    // Converts the color to HSL, raises its lightness by the given amount and converts it back.
    private static int lighter(int color, float amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float hue = hsv[0];
        float saturation = hsv[1];
        float value = hsv[2];
        // doubleLightness is twice the HSL lightness, since L = (2 - s) * v / 2.
        float doubleLightness = (2.0F - saturation) * value;
        float hslSaturation = saturation * value / (doubleLightness < 1.0F ? doubleLightness : 2.0F - doubleLightness);
        if (hslSaturation > 1.0F) {
            hslSaturation = 1.0F;
        }
        // A lightness above 1 is set to 0.9 rather than 1. For pure red (h 0, s 1, v 1),
        // doubleLightness is 1, so with amount 0.37 the lightness becomes 0.87.
        float lightness = amount + doubleLightness / 2.0F;
        if (lightness > 1.0F) {
            lightness = 0.9F;
        }
        // Continuing the red example, delta = 1 * (1 - 0.87) = 0.13 and newValue = 1.0, so the HSV
        // saturation is 0.26, a pale red.
        float delta = hslSaturation * (lightness < 0.5 ? lightness : 1.0F - lightness);
        float newValue = lightness + delta;
        return Color.HSVToColor(new float[]{hue, 2.0F * delta / newValue, newValue});
    }

    /**
     * Rebuilds the whole screen from the two card tables. Each block's query runs synchronously on
     * the calling thread. It needs cardId set, an attached activity and the resolver from
     * onAttach. Before onCreateView has run, it only stops refreshing and creates the card object.
     */
    public final void loadCardInfo(){

        // Reaching this method ends any pull-to-refresh in progress.
        if(isRefreshing){
            setRefreshing(false);
        }
        if(card == null){
            card = new OnlineCard();
        }

        if( rootView != null) {
            card.id = cardId;

            // The date columns are compared as seconds since the epoch.
            long nowDate = System.currentTimeMillis() / 1000;
            long expireDate = 0;
            long createDate = 0;
            Cursor cursor = getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"expire_date", "created"}
                    , "card_id LIKE ?"
                    , new String[]{cardId}
                    , "card_id asc limit 1");
            if (cursor.moveToNext()) {
                expireDate = cursor.getLong(0);
                createDate = cursor.getLong(1);
            }

            // new for one day after creation, near expiry within 30 days
            isNewCard = nowDate - createDate < 86400L;
            // An expire_date of 0 means the card never expires, so both flags stay false.
            if (expireDate == 0) {
                isExpired = false;
                isNearExpire = false;
            } else {
                isExpired = expireDate < nowDate;
                // An already expired card also satisfies this, because the difference is negative.
                // The later if-chains test isExpired first.
                isNearExpire = expireDate - System.currentTimeMillis() / 1000 < 2592000L;
            }
            Log.d("mymy isExprie", String.valueOf(isExpired));
            Log.d("mymy isNearExpire", String.valueOf(isNearExpire));


            // When the card is expired, only card.isSubscribed is changed here. subscriptionState
            // is not assigned in that branch, so it keeps the value from an earlier load, or 0 at
            // first.
            Cursor res = contentResolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"subscribed"}, "_id like ?"
                    , new String[]{cardId}, null);
            if (res != null && res.getCount() > 0) {
                res.moveToFirst();
                String subscribed = res.getString(0);
                if (subscribed == null) {
                    subscribed = "N";
                }
                if (isExpired) {
                    card.isSubscribed = false;
                } else {
                    if (subscribed.contentEquals("Y")) {
                        subscriptionState = 1;
                        card.isSubscribed = true;
                    } else if (subscribed.contentEquals("W")) {
                        subscriptionState = 2;
                        card.isSubscribed = true;
                    } else {
                        subscriptionState = 0;
                        card.isSubscribed = false;
                    }
                }
            }


            ImageView icon;
            if (rootView != null) {
                icon = (ImageView) rootView.findViewById(R.id.fragment_info_icon);
                rootView.findViewById(R.id.fragment_info_verify).setVisibility(View.GONE);
                ImageLoader imageLoader = ImageLoader.getInstance(getActivity());

                ImageView card_status_icon = (ImageView) rootView.findViewById(R.id.fragment_info_icon_badge);
                Cursor cs = getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"level_id", "img_update", "thumb_id"}
                        , String.format("%s like ?", "card_id")
                        , new String[]{cardId}, null);


                String iconThumb;
                // The density is truncated in the image URL, so 2.75 becomes 2.
                float density = getContext().getResources().getDisplayMetrics().density;
                if (cs != null && cs.getCount() > 0) {
                    cs.moveToPosition(0);

                    String cardLvId = cs.getString(cs.getColumnIndex("level_id"));
                    String thumbId = cs.getString(cs.getColumnIndex("thumb_id"));
                    String imgUpdate = cs.getString(cs.getColumnIndex("img_update"));
                    cs.close();
                    // For the owned row the URL is URL + thumb_id + "/" + density + "/" +
                    // img_update. A level query string is appended below.
                    iconThumb = ApiConfig.URL + thumbId + "/" + ((int) density) + "/" + imgUpdate;

                    // A missing or zero level on the owned row switches to the online row's image,
                    // its update stamp and its level.
                    if (cardLvId == null || cardLvId.isEmpty() || cardLvId.contentEquals("0")) {
                        cs = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI
                                , new String[]{"level_id", "img_updated", "image"}
                                , String.format("%s like ?", "_id")
                                , new String[]{cardId}, null);

                        if (cs != null && cs.getCount() > 0) {

                            cs.moveToPosition(0);

                            cardLvId = cs.getString(cs.getColumnIndex("level_id"));
                            String imgId = cs.getString(cs.getColumnIndex("image"));
                            imgUpdate = cs.getString(cs.getColumnIndex("img_updated"));
                            iconThumb = ApiConfig.URL + imgId + "/" + ((int) density) + "/" + imgUpdate + "?level=" + cardLvId;

                        }

                    } else {
                        iconThumb += "?level=" + cardLvId;
                    }

                } else {
                    // With no owned row, the cropped card image is requested by the card number
                    // with "OL" removed.
                    iconThumb = ApiConfig.URL + "client/getcardimg/" + cardId.replace("OL", "") + "/crop";
                }
                imageLoader.loadImage(iconThumb, icon, ContextCompat.getDrawable(getContext(), R.drawable.card_thumbnail_loading), 0, 0, 2);
                // The badge follows a priority order. It is hidden entirely in shop debug mode.
                // Otherwise the host status 1 (new) is checked first, then host status 3 (verify
                // banner), then isNewCard, isExpired, isNearExpire, and finally no badge.
                if (ContextUtils.isShopDebug(getContext()) == false) {
                    if (statusProvider != null && statusProvider.getStatus() == 1) {
                        icon.setColorFilter(0);
                        card_status_icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.marker_new_card, null));
                    } else if (statusProvider != null && statusProvider.getStatus() == 3) {
                        rootView.findViewById(R.id.fragment_info_verify).setVisibility(View.VISIBLE);
                    }else if (isNewCard) {
                        icon.setColorFilter(0);
                        card_status_icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.marker_new_card, null));
                    } else if (isExpired) {
                        icon.setColorFilter(grayFilter);
                        card_status_icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.marker_expired_card, null));
                    } else if (isNearExpire) {
                        icon.setColorFilter(0);
                        card_status_icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_expiring_card, null));
                    } else {
                        icon.setColorFilter(0);
                        card_status_icon.setVisibility(View.GONE);
                    }
                } else {
                    icon.setColorFilter(0);
                    card_status_icon.setVisibility(View.GONE);
                }

                icon.setOnClickListener(this);
            }
            // Owners read the name from the owned table and other users from the online table. The
            // same split applies to the description below.
            Cursor infoCursor;
            if (isOwner) {
                infoCursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"name"}, "card_id like ?"
                        , new String[]{cardId}, null);
            } else {
                infoCursor = contentResolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"name"}, "_id like ?"
                        , new String[]{cardId}, null);
            }

            if (infoCursor != null && infoCursor.getCount() > 0) {
                infoCursor.moveToFirst();
                String cardname = infoCursor.getString(0);
                ((TextView) rootView.findViewById(R.id.fragment_info_name)).setText(cardname);
                card.name = cardname;

            }
            if (infoCursor != null) {
                infoCursor.close();
            }

            if (isOwner) {

                infoCursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"card_description"}, "card_id like ?"
                        , new String[]{cardId}, null);
            } else {
                infoCursor = contentResolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"description"}, "_id like ?"
                        , new String[]{cardId}, null);
            }
            if (infoCursor != null && infoCursor.getCount() > 0) {
                infoCursor.moveToFirst();
                String description = infoCursor.getString(0);
                ((TextView) rootView.findViewById(R.id.fragment_info_carddescription)).setText(description);
                card.description = description;

                if (rootView != null) {
                    rootView.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                }
            }
            if (infoCursor != null) {
                infoCursor.close();
            }


            // showUsageDate always equals isOwner here.
            boolean showUsageDate = isOwner;
            Log.d("mymy showUsageDate:", String.valueOf(showUsageDate));
            cursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"created", "expire_date", "sscreated"}, "card_id LIKE ?"
                    , new String[]{cardId}, null);
            if (cursor != null && cursor.getCount() > 0) {
                setViewVisible(R.id.fragment_info_subscription_block, true);


                cursor.moveToFirst();
                Integer create_date = cursor.getInt(cursor.getColumnIndex("created"));
                Integer expire_date = cursor.getInt(cursor.getColumnIndex("expire_date"));
                Integer ssCreate_date = cursor.getInt(cursor.getColumnIndex("sscreated"));
                Log.d("mymy date xcreate:", String.valueOf(ssCreate_date));
                Log.d("mymy date xexpire:",String.valueOf(expire_date));
                // When sscreated is 0 it falls back to the created date, although only create_date
                // is written to the issue text below.
                if( ssCreate_date == 0){
                    ssCreate_date = create_date;
                }
                Locale locale = getResources().getConfiguration().locale;


                TextView create_text = (TextView)rootView.findViewById(R.id.fragment_info_issue);
                TextView expire_text = (TextView)rootView.findViewById(R.id.fragment_info_expire);
                TextView expire_label = (TextView)rootView.findViewById(R.id.fragment_info_label_expire);


                Log.d("mymy date create:", String.valueOf(ssCreate_date));
                Log.d("mymy date expire:", String.valueOf(expire_date));
                create_text.setText( ContextUtils.formatDate(create_date, locale));
                // The expiry date and its label turn red when expired, orange when within the
                // near-expiry window and black otherwise.
                if( isExpired ){
                        expire_text.setTextColor( Color.rgb( 255, 0, 0));
                        expire_label.setTextColor( Color.rgb( 255, 0, 0));
                } else if( isNearExpire ){
                    expire_text.setTextColor( Color.rgb( 255, 146, 0));
                    expire_label.setTextColor( Color.rgb( 255, 146, 0));
                } else {
                    expire_text.setTextColor( Color.rgb( 0, 0, 0));
                    expire_label.setTextColor( Color.rgb( 0, 0, 0));
                }


                // An expire_date below 1 is shown as "-", matching the "never expires" case above.
                if( expire_date < 1 ) {
                    expire_text.setText("-");
                }
                else {
                    expire_text.setText(ContextUtils.formatDate(expire_date, locale));
                }

            }
            else {
                setViewVisible(R.id.fragment_info_subscription_block, false);
            }
            if (cursor != null) {
                cursor.close();
            }


            // The renew hint starts hidden. updateBuyButton shows it again only for a renewal.
            Button buy = (Button) rootView.findViewById(R.id.fragment_info_button_buy);
            rootView.findViewById(R.id.fragment_info_renew).setVisibility(View.INVISIBLE);
            Log.d("mymy issubscribe", String.valueOf(subscriptionState));
            if (ContextUtils.isShopDebug(getContext())) {
                buy.setVisibility(View.GONE);
            } else {
                buy.setVisibility(View.VISIBLE);
                buy.setOnClickListener(this);

                // An active subscription can be renewed only when near expiry. Otherwise the
                // button is disabled after updateBuyButton has set its label.
                if (subscriptionState == 1) {
                    if (isNearExpire) {
                        updateBuyButton(buy, true);
                    } else {
                        updateBuyButton(buy, false);
                        buy.setEnabled(false);
                    }
                } else if (subscriptionState == 2) {
                    buy.setEnabled(false);
                    buy.setText("Waiting");
                } else {
                    // A full quota, ffull = 1, is applied after updateBuyButton, because that call
                    // re-enables the button and sets its text. Calling it last would undo the
                    // full-quota state.
                    boolean isFullQuata = false;
                    Cursor csFullQuata = getContext().getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"ffull"}, "_id like ? ", new String[]{cardId}, null);
                    if (csFullQuata != null && csFullQuata.moveToFirst()) {
                        isFullQuata = csFullQuata.getInt(0) == 1;
                        csFullQuata.close();
                    }
                    if (isFullQuata) {
                        updateBuyButton(buy, false);
                        buy.setText(getResources().getString(R.string.card_full_quata));
                        buy.setEnabled(false);
                    } else {
                        updateBuyButton(buy, false);
                    }
                }
            }
            Button remove = (Button) rootView.findViewById(R.id.fragment_info_button_remove);

            // The listener is set even when the button is hidden. The button is visible only for
            // an expired card.
            remove.setOnClickListener(this);
            if (isExpired) {
                setViewVisible(R.id.fragment_info_button_remove, true);
            } else {
                setViewVisible(R.id.fragment_info_button_remove, false);
            }

            SwitchCompat notiSwitch = (SwitchCompat) rootView.findViewById(R.id.fragment_info_noti);
            SwitchCompat hideSwitch = (SwitchCompat) rootView.findViewById(R.id.fragment_info_hide);

            // ColorStateList returns the colour of the first matching state set, so the checked
            // entry comes first and the unchecked one catches everything else.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{-android.R.attr.state_checked},

            };

            int[] thumcolors = new int[]{
                    ResourcesCompat.getColor(getResources(), R.color.accent, null),
                    Color.parseColor("#f1f1f1")
            };

            ColorStateList myList = new ColorStateList(states, thumcolors);


            int[] tracksColors = new int[]{

                    ResourcesCompat.getColor(getResources(), R.color.accent, null),
                    Color.parseColor("#42221f1f")
            };

            // The checked track uses the accent colour lightened by 0.37, so the track looks paler
            // than the thumb.
            tracksColors[0] = lighter(tracksColors[0], 0.37f);


            ColorStateList trackList = new ColorStateList(states, tracksColors);
            notiSwitch.setThumbTintList(myList);
            notiSwitch.setTrackTintList(trackList);
            hideSwitch.setThumbTintList(myList);
            hideSwitch.setTrackTintList(trackList);



            View otherLabel = rootView.findViewById(R.id.fragment_info_label_others);
            // Since showUsageDate equals isOwner, this reduces to "not owner and not expired".
            // Owners always see the switches. Other users see them only for an expired card.
            if( isOwner == false && ( showUsageDate || isExpired == false )){
                otherLabel.setVisibility(View.GONE);
                notiSwitch.setVisibility(View.GONE);
                hideSwitch.setVisibility(View.GONE);
            } else {
                notiSwitch.setVisibility(View.VISIBLE);
                Cursor cs = getActivity().getContentResolver().query(CardProvider.CARDS_URI
                        ,new String[]{"noti", "mnoti"}
                        ,"card_id like ? "
                        , new String[]{cardId},null);

                boolean isNoti = true;
                boolean isHide = true;
                if( cs != null && cs.moveToFirst() ){

                    // An mnoti of 0 means no override, so the synced noti column decides (1 means
                    // on). Any other value is an override, where 2 means on. With no row, the
                    // switch defaults to on.
                    int checked = cs.getInt(1);
                    if( checked == 0){
                        isNoti = cs.getInt(0) == 1;
                    } else {
                        isNoti = cs.getInt(1) == 2 ;
                    }
                }
                if( cs != null ){
                    cs.close();
                }
                notiSwitch.setChecked(isNoti);


                // setChecked above runs before this new listener is attached.
                notiSwitch.setOnCheckedChangeListener(new InfoCheckChangeListener(this));

                otherLabel.setVisibility(View.VISIBLE);
                hideSwitch.setVisibility(View.VISIBLE);
                cs = getActivity().getContentResolver().query(CardProvider.CARDS_URI
                        ,new String[]{"hide", "mhide"}
                        ,"card_id like ? "
                        , new String[]{cardId},null);

                if( cs != null && cs.moveToFirst() ){

                    int checked = cs.getInt(1);
                    if( checked == 0){
                        isHide = cs.getInt(0) == 1;
                    } else {
                        isHide = cs.getInt(1) == 2 ;
                    }

                }
                if( cs != null ){
                    cs.close();
                }
                hideSwitch.setChecked(isHide);

                hideSwitch.setOnCheckedChangeListener(new InfoSecondCheckChangeListener(this));
            }
            if( ContextUtils.isShopDebug(getContext())){
                hideSwitch.setVisibility(View.GONE);
            }
            ImageView map = (ImageView) rootView.findViewById(R.id.fragment_info_map);

            // The map block appears when the online row has either tags or a place id.
            boolean hasTag = false;
            Cursor csTag = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI,
                    new String[]{"tags", "ooi_id"},
                    String.format("%s like ?", "_id"),
                    new String[]{cardId}, null);

            // Stops at the first row that has either value.
            while (csTag.moveToNext()) {
                String tags = csTag.getString(0);
                String ooi = csTag.getString(1);
                if ((tags != null && !tags.contentEquals("null") && tags.length() > 0) || (ooi != null && !ooi.contentEquals("null") && ooi.length() > 0)) {
                    hasTag = true;
                    break;
                }
            }
            csTag.close();
            if (hasTag) {
                String name = null;
                Cursor csCardTag = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI,
                        new String[]{"ooi_id"},
                        String.format("%s like ?", "_id"),
                        new String[]{cardId}, null);

                while (csCardTag.moveToNext()) {
                    name = csCardTag.getString(0);
                }
                csCardTag.close();
                // The place id is taken from the online row first and from the owned row as a
                // fallback, with the last matching row winning in both cases.
                if (name == null || name.contentEquals("null") || name.length() < 1) {
                    csCardTag = getActivity().getContentResolver().query(CardProvider.CARDS_URI
                            , new String[]{"ooi_id"}
                            , String.format("%s like ?", "card_id")
                            , new String[]{cardId}
                            , null);
                    name = "";
                    while (csCardTag.moveToNext()) {
                        name = csCardTag.getString(0);
                    }
                    csCardTag.close();
                }
                // Without a place id, the place is searched by tags, and the branches button is
                // shown so that all branches can be browsed. This fragment is the task's listener,
                // and onPostExecute handles bundles whose task is "SearchOOI".
                if (name == null || name.isEmpty()) {
                    String tagName = loadTags();
                    SearchOoiTask searchOoiTask = new SearchOoiTask(getContext(), this);
                    Bundle data = new Bundle();
                    data.putString("tag", tagName);
                    searchOoiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    setBranchesButton(true);
                }
                else {
                    // With a place id, the map loads at once. A second lookup fetches contact and
                    // opening hours, which onPostExecute handles under "SearchOOIbyOOI".
                    loadMapSnippet(name);
                    SearchOoiByOoiTask searchOoiByOoiTask = new SearchOoiByOoiTask(getContext(), this);
                    Bundle data = new Bundle();
                    data.putString("ooi", name);
                    searchOoiByOoiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    setBranchesButton(false);
                }
                map.setVisibility(View.VISIBLE);

            } else {
                setBranchesButton(false);
                map.setVisibility(View.GONE);
            }

            View block = rootView.findViewById(R.id.fragment_info_referer_block);
            Button addReferer = (Button) rootView.findViewById(R.id.fragment_info_referer_add);

            // The referrer block is shown only to owners whose owned row has has_referer = 1. A
            // stored code is displayed on a disabled button. Otherwise tapping the button opens
            // the referrer input.
            if (isOwner) {
                Cursor csInfo = getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_referer"}
                        , "card_id like ? "
                        , new String[]{cardId}, null);
                boolean hasRefer = false;
                if (csInfo != null && csInfo.moveToFirst()) {
                    hasRefer = csInfo.getInt(0) == 1;
                    csInfo.close();
                }
                if (hasRefer) {
                    csInfo = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"referer_code"}
                            , "_id like ? "
                            , new String[]{cardId}, null);
                    String referer_code = null;
                    if (csInfo != null && csInfo.moveToFirst()) {
                        referer_code = csInfo.getString(0);
                        csInfo.close();
                    }

                    // An empty code or the text "null" counts as no referrer.
                    if (referer_code != null && !referer_code.isEmpty() && !referer_code.contentEquals("null")) {
                        addReferer.setText(referer_code);
                        addReferer.setEnabled(false);
                    } else {
                        addReferer.setOnClickListener(new InfoFirstClickListener(this));
                    }
                } else {
                    block.setVisibility(View.GONE);
                }
            } else {
                block.setVisibility(View.GONE);
            }

            block = rootView.findViewById(R.id.fragment_info_plastic_block);
            Button addPlastic = (Button) rootView.findViewById(R.id.fragment_info_plastic_add);
            plasticNameView = (TextView) rootView.findViewById(R.id.fragment_info_name_plastic);
            addPlastic.setTextColor(ResourcesCompat.getColor(getResources(), R.color.accent, null));
            addPlastic.setVisibility(View.VISIBLE);

            if (isOwner) {
                Cursor csInfo = getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_plastic"}
                        , "card_id like ? "
                        , new String[]{cardId}, null);
                boolean hasPlastic = false;
                if (csInfo != null && csInfo.moveToFirst()) {
                    hasPlastic = csInfo.getInt(0) == 1;
                    csInfo.close();
                }
                if (hasPlastic) {
                    String plastic_code = loadPlasticCode();


                    if (plastic_code == null || plastic_code.isEmpty() || plastic_code.contentEquals("null")) {
                        plasticNameView.setCompoundDrawablesWithIntrinsicBounds(0,0, 0, 0);
                        addPlastic.setText( getString(R.string.add_pastic));
                        plasticNameView.setText(R.string.none);
                    }
                    else {
                        // The plastic card image targets 81 x 51 density units using the system
                        // density. At density 3 this is 243 x 153 pixels.
                        int targetWidth = (int) ( 81* Resources.getSystem().getDisplayMetrics().density);
                        int targetHeight = (int)( 51 * Resources.getSystem().getDisplayMetrics().density);

                        addPlastic.setVisibility(View.GONE);

                        RequestOptions imageOptions = new RequestOptions().transform(new RoundedCornersTransformation(getContext()));
                        RequestBuilder<Bitmap> bitmapRequest = Glide.with( getContext()).asBitmap();
                        Cursor csPlasticImg = getContext().getContentResolver().query(CardProvider.CARDS_ONLINE_URI,new String[]{"plastic_card_img"}, "_id like ? " ,new String[]{cardId},null);
                        String plastic_uri = null;
                        if (csPlasticImg != null && csPlasticImg.moveToFirst()) {
                            plastic_uri = ApiConfig.URL + csPlasticImg.getString(0);
                            csPlasticImg.close();
                        }
                        // plastic_uri stays null when no online row matches, and Glide is then
                        // asked to load null.
                        bitmapRequest.load(plastic_uri).apply(imageOptions)
                                .into(new InfoBitmapTarget(this, targetWidth, targetHeight  ));
                        plasticNameView.setText(plastic_code);
                    }
                    addPlastic.setOnClickListener(new InfoBindPlasticClickListener(this));
                } else {
                    block.setVisibility(View.GONE);
                }
            } else {
                block.setVisibility(View.GONE);
            }

            // The level block is shown only to owners with a non-empty level value in the online
            // row.
            block = rootView.findViewById(R.id.fragment_info_level_block);
            if (isOwner) {
                Cursor csInfo = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"level"}
                        , "_id like ? "
                        , new String[]{cardId}, null);
                String levelKey = null;
                if (csInfo != null && csInfo.moveToFirst()) {
                    levelKey = csInfo.getString(0);
                    csInfo.close();
                }

                boolean hasLevelKey = levelKey != null && !levelKey.isEmpty();

                if (hasLevelKey) {
                    block.setVisibility(View.VISIBLE);
                    TextView levelKeyText = (TextView) rootView.findViewById(R.id.fragment_info_level);


                    // The level is queried a second time and that result is displayed.
                    csInfo = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"level"}
                            , "_id like ? "
                            , new String[]{cardId}, null);
                    levelKey = null;
                    if (csInfo != null && csInfo.moveToFirst()) {
                        levelKey = csInfo.getString(0);
                        csInfo.close();
                    }

                    levelKeyText.setText(levelKey);
                } else {
                    block.setVisibility(View.GONE);
                }
            } else {
                block.setVisibility(View.GONE);
            }


            // The branch comes from the online row, falling back to the owned row when it is null
            // or empty. It is shown only to owners.
            block = rootView.findViewById(R.id.fragment_info_branch_block);
            String branchKey = null;
            Cursor csBranchInfo = getActivity().getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"branch"}
                    , "_id like ? "
                    , new String[]{cardId}, null);
            if (csBranchInfo != null && csBranchInfo.moveToFirst()) {
                branchKey = csBranchInfo.getString(0);
                csBranchInfo.close();
            }
            if (branchKey == null || branchKey.isEmpty()) {
                csBranchInfo = getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"branch"}
                        , "card_id like ? "
                        , new String[]{cardId}, null);
                if (csBranchInfo != null && csBranchInfo.moveToFirst()) {
                    branchKey = csBranchInfo.getString(0);
                    csBranchInfo.close();
                }
            }
            if (isOwner && (branchKey != null && !branchKey.isEmpty())) {
                block.setVisibility(View.VISIBLE);
                TextView branchName = (TextView) rootView.findViewById(R.id.fragment_info_branc_name);
                branchName.setText(branchKey);
            } else {
                block.setVisibility(View.GONE);
            }


            // The main content is revealed at the end, even when no description row was found
            // above.
            rootView.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the screen after the payment flow reports an SMS was sent.
     */
    @Override
    public final void onSmsSent(String cardId) {
        loadCardInfo();
    }

    /**
     * Opens WebActivity for the purchased id. It then returns RESULT_OK with the id under "cardid"
     * to whoever started the host activity, and closes that activity.
     */
    @Override
    public final void onPurchaseSucceeded(String iD) {

        Intent iWeb = new Intent(getContext(), WebActivity.class);
        iWeb.putExtra("extra.id", iD);
        startActivity(iWeb);
        Intent returnIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("cardid", iD);
        returnIntent.putExtras(extras);
        getActivity().setResult(Activity.RESULT_OK,returnIntent);
        getActivity().finish();

    }

    @Override
    public final void onPurchaseFailed(String msg) {
        loadCardInfo();
    }

    /**
     * Only request code 2011 triggers a reload. Other results are only passed to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == 2011 ){
            loadCardInfo();
        }
    }

    @Override
    public final void onAllFinished() {

    }

    /**
     * Caches the resolver that loadCardInfo and updateBuyButton use. This must happen before any
     * of the loading methods run.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        contentResolver = context.getContentResolver();

        try{
            // A host that does not implement CardStatusProvider throws ClassCastException here,
            // which is caught and leaves the provider null.
            statusProvider = (CardStatusProvider) context;
        } catch ( ClassCastException e ){
            statusProvider = null;
        }
    }

    @Override
    public final void onAttatchAgain() {

    }

    /**
     * Dismisses the shared progress dialog and reveals the content, so a cancelled task does not
     * leave the screen blocked.
     */
    @Override
    public final void onCancelled() {
        if( progressDialog != null && progressDialog.isShowing() ){
            progressDialog.dismiss();
        }

        if( rootView != null) {
            rootView.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        }
    }

    /**
     * One handler serves the card image, buy, remove and branches buttons, told apart by view id.
     */
    @Override
    public final void onClick(View view) {
        int id = view.getId();
        Log.d("mymy click id", String.valueOf(id));
        if (id == R.id.fragment_info_icon) {

            // The full card image opens only for an owner whose card has not expired.
            if( isOwner && isExpired == false) {
                Intent intent = new Intent(getContext(), OnlineCardImageActivity.class);
                Bundle b = new Bundle();
                b.putString("cardid", cardId);
                intent.putExtras(b);
                startActivity(intent);
            }

        } else if (id == R.id.fragment_info_button_buy) {
            Log.d("mymy buyCARd","yoyo");
            // Passes the card object that loadCardInfo filled, including the price stored by
            // updateBuyButton.
            new PaymentProcess((AppCompatActivity) getActivity(), card, this).showSubscribeConfirm();
        } else if (id == R.id.fragment_info_button_remove) {
            // dialogAction is set before the dialog is shown. The positive button then reaches
            // onClick(DialogInterface, int) and deletes the card.
            dialogAction = 2;
            (new AlertDialog.Builder(getContext())
                    .setTitle( ContextUtils.getStringRes(getContext(), R.string.action_remove_card))
                    .setMessage( ContextUtils.getStringRes(getContext(),R.string.MSG_DELETE_CONFIRM_MSG))
                    .setPositiveButton( ContextUtils.getStringRes(getContext(), R.string.yes), this)
                    .setNegativeButton( ContextUtils.getStringRes(getContext(), R.string.no), null)
            ).show();

        } else if (id == R.id.fragment_info_branches) {
            Intent intent = new Intent(getContext(), BranchesActivity.class);
            Bundle b = new Bundle();
            b.putString("tags", loadTags());
            b.putString("cardid",cardId);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    /**
     * Inflates the layout and wires the refresh spinner. When arguments carry a card id, the
     * cached data is shown right away and a refresh from the network starts.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.accent, R.color.accent, R.color.accent, android.R.color.white);

        ((TextView)rootView.findViewById(R.id.fragment_info_verify_msg)).setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable( getContext(), R.drawable.ic_unapproved), null, null, null);
        swipeRefresh.setOnRefreshListener(this);
        // Inflated without a parent so that each referrer dialog can attach it.
        refererDialogView = inflater.inflate(R.layout.dialog_referer, null);
        refererInput = (EditText) refererDialogView.findViewById(R.id.input_referer);
        Bundle arg = getArguments();
        if (arg != null) {
            cardId = getArguments().getString("arg_cardid");
            // isOwner defaults to true when the argument is absent.
            isOwner = getArguments().getBoolean("arg_isowner", true);
            if( cardId != null ){
                loadCardInfo();
                onRefresh();
            }
        }
        return rootView;
    }

    /**
     * Handles every task result. It ignores results that arrive after the fragment has lost its
     * context, then dispatches on the bundle's "task" string.
     */
    @Override
    public final void onPostExecute(Object result) {
        Bundle bundle = (Bundle) result;
        if (getContext() == null) {
            return;
        }

        // The bundle must contain a "task" string. A missing key leads to a NullPointerException
        // on contentEquals.
        if (bundle.getString("task").contentEquals("SearchOOI")) {
            boolean status = bundle.getBoolean("status");
            if (status) {
                String ooi = bundle.getString("ooi");
                loadMapSnippet(ooi);
            }
        }else if( bundle.getString("task").contentEquals("SearchOOIbyOOI")) {
            boolean status = bundle.getBoolean("status");
            if (status) {
                String ooi = bundle.getString("ooi");
                loadMapSnippet(ooi);
                TextView moreInfo = (TextView) rootView.findViewById(R.id.fragment_info_contact);
                TextView hideTime = (TextView) rootView.findViewById(R.id.fragment_info_date);
                String tel = bundle.getString("tel");
                String tels = "";

                // The phone number is prefixed with a symbol only when it is non-empty. tel itself
                // must not be null.
                if( !tel.isEmpty() ){
                    tels = "\ud83d\udcde" + tel;
                }


                Calendar cal = Calendar.getInstance();
                Locale locale = getResources().getConfiguration().locale;
                // shifts Calendar's Sunday-first day of week to a Monday-first index
                int col =5;
                // Example: a Sunday (DAY_OF_WEEK 1) gives (1 + 5) % 7 = 6 and a Monday (2) gives
                // 0. This matches getDayName's Monday-first order and the bundle's start/end keys.
                int today = (cal.get(Calendar.DAY_OF_WEEK) + col ) % 7;
                boolean isWorking = bundle.containsKey("working") && bundle.getBoolean("working");

                if( isWorking) {
                    StringBuilder sb = new StringBuilder();
                    // Builds seven lines, Monday to Sunday. A day lacking either its start or its
                    // end key is listed as Closed.
                    for( int i = 0; i < 7; i++ ) {
                        String start = "start" + i, end = "end" + i;
                        if (bundle.containsKey(start) && bundle.containsKey(end)) {
                            sb.append(getDayName(i,locale));
                            sb.append("\t");
                            sb.append(bundle.getString(start)).append(" - ").append(bundle.getString(end));
                        } else {
                            sb.append(getDayName(i,locale));
                            sb.append("\tClosed");
                        }
                        // The newline is left out after the last day, so the text ends without a
                        // trailing line break.
                        if( i < 6 ) {
                            sb.append("\n");
                        }
                    }
                    ( (TextView ) rootView.findViewById(R.id.fragment_info_hidetime)).setText(sb.toString());
                    // Stays "Closed" when today has no start key or when the times fail to parse.
                    String date = "Closed";
                    if( bundle.containsKey("start"+today)) {
                        Log.d("mymy today","yo");
                        String startTime = bundle.getString("start" + today);
                        String endTime = bundle.getString("end" + today);
                        try {
                            DateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date start = sdf.parse(startTime);
                            Date end = sdf.parse(endTime);

                            Calendar calStart = Calendar.getInstance();
                            calStart.setTime(start);
                            int starthr = calStart.get(Calendar.HOUR_OF_DAY);
                            int startmin = calStart.get(Calendar.MINUTE);

                            Calendar calEnd = Calendar.getInstance();
                            calEnd.setTime(end);
                            int endhr = calEnd.get(Calendar.HOUR_OF_DAY);
                            int endmin = calEnd.get(Calendar.MINUTE);

                            Calendar calNow = Calendar.getInstance();
                            int hr = calNow.get(Calendar.HOUR_OF_DAY);
                            int min = calNow.get(Calendar.MINUTE);

                            // Times are compared as minutes since midnight. For example, 09:00 to
                            // 18:00 is 540 to 1080, and 12:30 is 750, which lies inside both
                            // inclusive bounds and gives "Open today".
                            long startCal = starthr * 60 + startmin;
                            long endCal = endhr * 60 + endmin;
                            long now = hr * 60 + min;
                            Log.d("mymy time",starthr+":"+startmin+";"+hr+":"+min+";"+endhr+";"+endmin);
                            if( startCal <= now && endCal >= now ){
                                date = "Open today " + startTime + " - " + endTime;
                            } else {
                                date = "Open at " + startTime + " - " + endTime;
                            }
                        } catch (ParseException e){
                            // unparsable hours are shown as closed
                        }
                    }

                    // The summary line gets a click listener that shows or hides the full weekly
                    // list through toggleHideTime.
                    hideTime.setText("\uD83D\uDCC5 " + date + " \u25B4");
                    hideTime.setOnClickListener(new InfoThirdClickListener(this));

                    moreInfo.setVisibility(View.VISIBLE);
                    hideTime.setVisibility(View.VISIBLE);
                } else {
                    moreInfo.setVisibility(View.GONE);
                }
                Log.d("mymy moreInfo", tels);
                moreInfo.setText(tels);
            }
        }
        else if (bundle.getString("task").contentEquals("bindreferer")) {

                // Closes the progress dialog opened in the dialog click handler. On success the
                // bound code is shown on a disabled button. On failure the message is shown and
                // the button label is reset.
                Button referer = (Button) rootView.findViewById(R.id.fragment_info_referer_add);
                if( progressDialog != null && progressDialog.isShowing() ){
                    progressDialog.dismiss();
                }
                boolean status =  bundle.getBoolean("status");
                if( status ) {
                    String referer_code = bundle.getString("referer");
                    referer.setText(referer_code);
                    referer.setEnabled(false);
                } else {
                    String msg = bundle.getString("msg");
                    ContextUtils.showAlert(getActivity(), msg);
                    referer.setText(getString(R.string.add_referrer));
                }
        }else if (bundle.getString("task").contentEquals("bindplastic")) {

            // A successful plastic binding reloads the screen and fetches fresh data. A failure
            // only shows the message.
            boolean status =  bundle.getBoolean("status");

            if( status ){
                loadCardInfo();
                onRefresh();
            } else {
                String msg = bundle.getString("msg");
                ContextUtils.showAlert(getContext(), msg);
            }

        }
    }

    @Override
    public final void onPreExecute() {

    }

    @Override
    public final void onProgressUpdate(Bundle bundle) {

    }

    /**
     * Starts a network refresh unless one is already marked as running. Ending the spinner is left
     * to loadCardInfo.
     */
    @Override
    public final void onRefresh() {
        if( !isRefreshing ) {
            setRefreshing(true);
            new OnlineCardTask(getContext(), cardId, "fragmentrefresh").execute(0);
        }
    }

    @Override
    public final void onDialogConfirmed() {

    }

    /**
     * Each time the menu becomes visible, a refresh starts if the fragment has a context and a
     * card id.
     */
    @Override
    public final void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if( visible){

            if( getContext() !=null && cardId != null ){
                onRefresh();
            }
        }

    }

    /**
     * Positive-button handler shared by the remove and referrer dialogs, chosen by dialogAction.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (dialogAction == 2) {
            new DeleteCardTask(getContext(), cardId).execute(0);
        }
        else if( dialogAction == 1 ){
            Bundle bundle = new Bundle();
            bundle.putString("card_id",cardId);
            // The text is read when the button is pressed and sent with the card id to the
            // referrer binding task.
            String referer = refererInput.getText().toString();
            bundle.putString("referer", referer);

            // Stored in the static field so that onPostExecute or onCancelled can dismiss it.
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.MSG_WAITING) );
            BindReferrerTask task = new BindReferrerTask(getActivity(),this);
            task.execute( bundle );
        }
    }

    /**
     * Static helper that opens the referrer input for the given fragment. It sets dialogAction to
     * 1, so the positive button binds the entered code.
     */
    static void showReferrerDialog(InformationFragment infoFragment) {
        infoFragment.dialogAction = 1;
        // A view can have only one parent, so the reused view is removed from the previous
        // dialog's container before being attached again.
        if( infoFragment.refererDialogView.getParent() != null) {
            ((ViewGroup) (infoFragment.refererDialogView.getParent())).removeView(infoFragment.refererDialogView);
        }
        infoFragment.refererInput.setText("");
        (new AlertDialog.Builder(infoFragment.getActivity())
                .setTitle("Add Referrer")
        ).setView(infoFragment.refererDialogView)
                .setPositiveButton(ContextUtils.getStringRes(infoFragment.getActivity(), R.string.yes),infoFragment)
                .setNegativeButton( ContextUtils.getStringRes(infoFragment.getActivity(), R.string.no), null)
                .show();
    }

    /**
     * Shows or hides the full weekly opening hours. It relies on rootView from onCreateView.
     */
    static void toggleHideTime(InformationFragment infoFragment) {

        TextView hidetime = (TextView) infoFragment.rootView.findViewById(R.id.fragment_info_hidetime);
        if( hidetime.getVisibility() == View.GONE){
            hidetime.setVisibility(View.VISIBLE);
        } else {
            hidetime.setVisibility(View.GONE);
        }
    }
}
