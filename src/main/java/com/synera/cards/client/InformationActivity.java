package com.synera.cards.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;

import app.config.ApiConfig;
import listener.CardActionListener;
import app.task.BaseTask;
import app.task.DeleteCardTask;
import app.task.OnlineCardTask;
import app.task.SubscribeTask;
import app.ui.BackgroundTaskFragment;
import app.util.CardApi;
import app.util.ContextUtils;

/**
 * Hosts InformationFragment for one card and receives the callbacks of the online, subscribe and
 * delete tasks. A logout broadcast closes it.
 */
public class InformationActivity extends BaseAppActivity implements InformationFragment.CardStatusProvider,
    BaseTask.TaskListener, OnlineCardTask.OnlineDescriptionListener, CardActionListener,
    SubscribeTask.SubscribeListener, DeleteCardTask.DeleteCardListener {
  /**
   * This field is static, so it is shared by all instances; the last onCreate with extras sets it.
   */
  static public String cardId;
  public ProgressDialog progressDialog;
  public InformationActivity current;
  PaymentReceiver paymentReceiver;
  BroadcastReceiver logoutReceiver;
  private String logoutAction;
  private BackgroundTaskFragment taskFragment;
  private int onlineStatus = 0;
  private boolean fromUrl = false;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      cardId = bundle.getString("cardid");
      onlineStatus = bundle.getInt("onlinestatus");
      boolean autobuy = bundle.getBoolean("auto-buy", false);
      fromUrl = bundle.getBoolean("fromurl_arg", false);
      // Ids are stored with the "OL" prefix, e.g. "123" becomes "OL123", and later lookups and the
      // online task use that form. The extras must hold "cardid", because a missing one makes
      // startsWith throw.
      if (!cardId.startsWith("OL")) cardId = "OL" + cardId;
      boolean flag = bundle.getBoolean("flag");
    }

    FragmentManager fm = getSupportFragmentManager();
    // After recreation the existing fragment is found by the "task" tag, so only one is ever
    // added.
    taskFragment = (BackgroundTaskFragment) fm.findFragmentByTag("task");

    if (taskFragment == null) {
      taskFragment = new BackgroundTaskFragment();
      fm.beginTransaction().add(taskFragment, "task").commit();
    }

    setContentView(R.layout.activity_information);

    Toolbar toolbar = findViewById(R.id.mToolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    getContentResolver();
    logoutAction = getString(R.string.action_logout);
    getString(R.string.action_progress_dismiss);
    getString(R.string.action_sms_send);
    getString(R.string.action_sms_deliver);
    current = this;
  }


  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onDestroy() {
    // dismisProgress may already have unregistered paymentReceiver. The second unregister throws
    // IllegalArgumentException, which is caught here.
    if (logoutReceiver != null) unregisterReceiver(logoutReceiver);
    if (paymentReceiver != null) {
      try {
        unregisterReceiver(paymentReceiver);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
    super.onDestroy();
  }

  @Override
  public final void showConsent(String url) {
  }


  @Override
  public final void onPostExecute(Object result) {
    Bundle extras = (Bundle) result;
  }

  @Override
  public final void onPreExecute() {
  }

  @Override
  public final void onProgressUpdate(Bundle extras) {

  }

  @Override
  public final void onCancelled() {}

  @Override
  public final void onAttatchAgain() {}

  @Override
  public final void onAllFinished() {}

  @Override
  protected final void onPause() {
    super.onPause();
  }

  @Override
  protected final void onResume() {
    super.onResume();
    AppEventsLogger.activateApp(this.getApplication(), this.getString(R.string.facebook_adid));
    this.supportInvalidateOptionsMenu();
    IntentFilter filter = new IntentFilter();
    filter.addAction(logoutAction);
    filter.addCategory(this.getString(R.string.account_authority));

    logoutReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Unlike the image screens, this needs an exact match of the logout action.
        if (action.contentEquals(logoutAction))
          finish();
      }
    };
    this.registerReceiver(logoutReceiver, filter);
    // Every resume re-queries the card's online status under "autorefresh". The answer arrives in
    // onLoaded.
    OnlineCardTask onlineTask = new OnlineCardTask(this, cardId, "autorefresh");
    onlineTask.execute(0);
  }

  @Override
  public final void loadSubscribeSuccess(String cardId, String cardPass) {
    CardApi cardApi = new CardApi(this, ApiConfig.DEFAULT);
    cardApi.setFlagOn(cardId);

    Intent intent = new Intent(this, WebActivity.class);
    intent.putExtra("extra.id", cardId);
    startActivity(intent);
    finish();
  }

  @Override
  public final Bundle getPointBundle() {
    return null;
  }

  @Override
  public final String getIconUrl() {
    return null;
  }

  @Override
  public final void onLoadFailed(String cardId, String from, ResultResponse result) {
    // Only a "fragmentrefresh" request stops the fragment's refresh indicator.
    if (from.contentEquals("fragmentrefresh")) {
      InformationFragment fragment = (InformationFragment) getSupportFragmentManager()
          .findFragmentById(R.id.headlines_fragment);
      fragment.setRefreshing(false);
    }
  }

  @Override
  public final void onFeedTaskDone(String cardId, String from) {

  }

  @Override
  public final int getStatus() {
    return onlineStatus;
  }

  @Override
  public final void onLoaded(String cardId, boolean status, boolean mySubscribe, String from, OnlineCard remote) {
    CardApi cardApi;
    // When opened from a URL and the card's status is true, the card is flagged, WebActivity
    // opens, and this screen closes. Otherwise the fragment is updated in place.
    if (status && fromUrl) {
      cardApi = new CardApi(this, ApiConfig.DEFAULT);
      cardApi.setFlagOn(cardId);

      Intent intent = new Intent(this, WebActivity.class);
      intent.putExtra("extra.id", cardId);
      startActivity(intent);
      finish();
    } else {
      InformationFragment fragment = (InformationFragment) this.getSupportFragmentManager()
          .findFragmentById(R.id.headlines_fragment);
      if (fragment != null) {
        fragment.setCardId(cardId, status);
        fragment.loadCardInfo();
        if (from.contentEquals("fragmentrefresh"))
          fragment.setRefreshing(false);
      }

    }
  }

  @Override
  public final void confirmSMS(final String server, final String originalCardid, final String CNo, final String id) {

    String confirmTitle =  getString(R.string.MSG_SMS_CONFIRM_TITLE);
    String confirmMsg = getString(R.string.MSG_SMS_CONFIRM_MSG, CNo);
    String OKcaption = getString(R.string.ok);
    String cancelCaption = getString(R.string.cancel);
    TextView simNo = new EditText(this);
    simNo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    new AlertDialog.Builder(this).
        setTitle(confirmTitle).setMessage(confirmMsg).setView(simNo).setPositiveButton(OKcaption, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            CardApi cardApi = new CardApi(current, ApiConfig.DEFAULT);
            cardApi.sendCardSms(current, server, originalCardid, id, CNo);


          }
        }).setNegativeButton(cancelCaption, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Cancelling also unregisters the payment receiver through dismisProgress.
            dismisProgress();
          }
        }).show();

  }


  @Override
  public final void watingSMS(final String cardId, final String txId, final String CNo) {
    // Any pending payment alarm is cancelled before listening for the incoming SMS. The highest
    // priority places this receiver first among ordered receivers of that action.
    ContextUtils.cancelPaymentAlarm(this);
    paymentReceiver = new PaymentReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.provider.Telephony.SMS_RECEIVED");
    filter.setPriority(Integer.MAX_VALUE);
    registerReceiver(paymentReceiver, filter);
  }

  @Override
  public final void onDeleted(String cardId) {
    // One intent is broadcast twice under the account category: first as delete, then as online
    // update.
    Intent intent = new Intent();
    this.getString(R.string.account_authority);
    intent.addCategory(current.getString(R.string.account_authority));
    intent.setAction(this.getString(R.string.action_delete));
    this.sendBroadcast(intent);
    intent.setAction(this.getResources().getString(R.string.action_update_online));
    this.sendBroadcast(intent);

    InformationFragment fragment = (InformationFragment) getSupportFragmentManager()
        .findFragmentById(R.id.headlines_fragment);
    // The fragment is marked offline and redrawn before the screen closes.
    fragment.setCardId(cardId, false);
    fragment.loadCardInfo();
    this.finish();
  }

  @Override
  public final void createProgress() {
    progressDialog = ProgressDialog
        .show(this, "", getResources().getString(R.string.MSG_WAITING));
  }

  @Override
  public final void dismisProgress() {
    // Both fields are null-checked, so this works even when no dialog or receiver was ever
    // created.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (paymentReceiver != null) {
      try {
        unregisterReceiver(paymentReceiver);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public final String getCardName() {
    String cardName = null;
    // The name comes from saved cards by card_id first, then from online cards by _id. It is null
    // when neither table has the id. LIKE without wildcards acts as equality, except that "_" or
    // "%" in the id still match as wildcards.
    Cursor cursor = this.getContentResolver().query(CardProvider.CARDS_URI,
        new String[] {"name"},
        "card_id LIKE ?", new String[] {cardId}, null);
    if (cursor != null) if (cursor.moveToNext()) {
      final int index = cursor.getColumnIndex("name");
      cardName = cursor.getString(index);
    }
    cursor.close();

    if (cardName == null) {
      cursor = this.getContentResolver().query(CardProvider.CARDS_ONLINE_URI,
          new String[] {"name"},
          "_id LIKE ?", new String[] {cardId}, null);

      if (cursor!=null) if (cursor.moveToNext()) {
        final int index = cursor.getColumnIndex("name");
        cardName = cursor.getString(index);
      }
      cursor.close();
    }
    return cardName;
  }
}
