/*
 * Edits one photo card, identified by the "card_id" extra. Its name, category and status live in
 * CardProvider.CARDS_URI rows, and its photos are managed by a PhotoCardAdapter shown in a
 * drag-and-swipe list. Name and category edits write straight to the provider and broadcast the
 * update-card action. Photos come from PickActivity and are reordered by dragging or changed by
 * swiping. Ids starting with "TMP" mark unsaved cards, which are cleared locally instead of being
 * deleted through DeleteCardTask. Apart from a missing card id, the exit paths end in
 * finishWithResult, whose "finish" extra tells the caller whether the card went away.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.DragAndSwipeListView;
import com.synera.imagepickercropper.PickActivity;
import com.mobeta.android.dslv.DragSortListView;

import app.adapter.CardSpinnerAdapter;
import app.adapter.PhotoCardAdapter;
import com.mobeta.android.dslv.DragSortController;
import app.task.BaseTask;
import app.task.DeleteCardTask;
import app.util.ContextUtils;

public class PhotoCardEdit extends BaseAppActivity implements BaseTask.TaskListener, DeleteCardTask.DeleteCardListener {
    private Spinner photoTypeSpinner;
    private EditText nameEditText;
    private DragAndSwipeListView imageListView;
    private String cardId = null;
    PhotoCardAdapter photoAdapter;
    CardSpinnerAdapter categoryAdapter;
    MenuItem removeMenuItem;
    private TextWatcher nameWatcher;
    /**
     * Static, so one path is shared by every instance. It is also written to the saved state under
     * "tmpfile" and read back on restore.
     */
    private static String tmpFilePath;
    /**
     * Holds the card id of the editor between a successful onCreate and onDestroy, read through
     * getCurrentCardId, and null otherwise.
     */
    private static String currentCardId;
    /**
     * Alias of this, used as the Context inside anonymous listeners and reached by the static
     * helpers below.
     */
    private PhotoCardEdit self;
    private ProgressDialog removeProgress;

    /**
     * Swipe action for one photo row. Building it passes the row position to setDefaultPhoto and
     * redraws the list, and onSwipeDone deletes the adapter's selected photo. Both steps refresh
     * the add-photo button, since the list may have become empty.
     */
    final class SwipeActionCallback extends DragAndSwipeListView.SwipeAction {

        public SwipeActionCallback(int position) {
            super();
            photoAdapter.setDefaultPhoto(position);
            photoAdapter.notifyDataSetChanged();
            updateAddPhotoButton();
        }

        @Override
        public final void onSwipeDone() {
            photoAdapter.deleteSelected();
            photoAdapter.notifyDataSetChanged();
            updateAddPhotoButton();
        }
    }

    private void confirmRemoveCard() {
        // A TMP card with no photos needs no confirmation, so it is cleared at once, the update
        // action is broadcast, and the activity finishes with "finish" true.
        if (cardId.startsWith("TMP") && photoAdapter.getCount() == 0) {
            photoAdapter.clearPhotos();
            ContextUtils.sendAction(self, ContextUtils.getStringRes(self, R.string.action_update_card));
            finishWithResult(true);
        } else {
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.activity_photocard_edit_alert_confirm_remove_card)).setMessage(getResources().getString(R.string.activity_photocard_edit_alert_confirm_remove_card_msg)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    // The progress dialog stays up until onDestroy dismisses it. A TMP card is
                    // only cleared locally, while any other card is deleted by DeleteCardTask,
                    // whose result returns through onDeleted.
                    removeProgress = ProgressDialog.show(self, "", ContextUtils.getStringRes(self, R.string.activity_photocard_edit_removing_card));
                    if (cardId.startsWith("TMP")) {
                        photoAdapter.clearPhotos();
                        ContextUtils.sendAction(self, ContextUtils.getStringRes(self, R.string.action_update_card));
                        finishWithResult(true);
                    } else {
                        DeleteCardTask deleteCardTask = new DeleteCardTask(self, cardId);
                        deleteCardTask.execute(0);
                    }
                }
            }).setNegativeButton(getResources().getString(R.string.no), null).show();
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_card_edit);
        self = this;
        boolean appstatup = savedInstanceState == null;
        if (appstatup) {
            cardId = getIntent().getStringExtra("card_id");
        } else {
            cardId = savedInstanceState.getString("card_id");
            tmpFilePath = savedInstanceState.getString("tmpfile");
        }
        // Without a card id no provider query can match, so the activity closes before any view is
        // set up.
        if (cardId == null) {
            finish();
            return;
        }
        currentCardId = cardId;
        ActionBar ab = getSupportActionBar();
        String name = queryCardColumn("name");
        // A null or empty stored name shows the untitled placeholder as the title instead.
        ab.setTitle(name == null || name.contentEquals("") ? getResources().getString(R.string.activity_photocard_edit_untitled_card_name) : name);
        photoTypeSpinner = (Spinner) findViewById(R.id.photocard_type);
        nameEditText = (EditText) findViewById(R.id.photocard_name);
        imageListView = (DragAndSwipeListView) findViewById(R.id.lv_images);
        nameWatcher = new PhotoCardTextWatcher(this);
        String val = queryCardColumn("name");
        // The placeholder itself shows as an empty field, because updateName stores the
        // placeholder for blank names. For example, a card saved with name "" reads back as the
        // placeholder and edits as "".
        val = val != null && !val.contentEquals(getResources().getString(R.string.activity_photocard_edit_untitled_card_name)) ? val : "";
        nameEditText.setText(val);
        // The watcher is attached after setText, so filling in the stored name does not reach it.
        nameEditText.addTextChangedListener(nameWatcher);
        categoryAdapter = new CardSpinnerAdapter(this);
        photoTypeSpinner.setAdapter(this.categoryAdapter);
        String type = queryCardColumn("cat_id");
        // Preselects the spinner entry for the stored cat_id, the column that updateCategory
        // writes.
        int pos = categoryAdapter.findCategoryPosition(type);
        photoTypeSpinner.setSelection(pos);
        photoTypeSpinner.setOnItemSelectedListener(new PhotoCardSpinnerListener(this));
        photoAdapter = new PhotoCardAdapter(self, cardId);
        // Drags start on touch down, and this controller can reorder rows but not remove them.
        // Removal goes through the swipe actions set up below, while the list's remove callback is
        // the no-op removeListener.
        DragSortController controller = new DragSortController(imageListView, 0, 0, 1, 0, 0);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);
        this.imageListView.setDragController(controller);
        this.imageListView.setOnTouchListener(controller);
        this.imageListView.setAdapter(this.photoAdapter);
        this.imageListView.enableDragSort();
        // Field initializers run before onCreate, so reorderListener and removeListener are
        // already set here.
        this.imageListView.setDropListener(this.reorderListener);
        this.imageListView.setRemoveListener(this.removeListener);
        this.imageListView.setSwipeItemFactory(new PhotoCardSwipeItemFactory(this));
        this.imageListView.initSwipe();
        this.imageListView.initSwipeActions();
        this.imageListView.initSwipeAnimation();
        this.imageListView.initSwipeUndo();
        // An empty card opens the photo picker straight away.
        if (this.photoAdapter.getCount() == 0) pickPhoto();
        updateRemoveIcon();
        updateAddPhotoButton();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_photo_card, menu);
        // Kept for updateRemoveIcon. The call in onCreate ran before the menu existed, so the icon
        // is updated again here.
        removeMenuItem = menu.findItem(R.id.action_remove_card);
        getSupportActionBar().setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tint_checkmark, null));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up indicator is a checkmark, so the up button reads as "done" and leads to
        // onBackPressed.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tint_checkmark);
        updateRemoveIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The hardware back key passes true to handleExit, the one path that offers save,
                // discard or cancel for a TMP card with photos. It returns false without calling
                // super.
                handleExit(true);
                break;
        }
        return false;
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Each value is written only when set, under the keys onCreate reads back.
        if (this.cardId != null) {
            outState.putString("card_id", cardId);
        }
        if (tmpFilePath != null) {
            outState.putString("tmpfile", tmpFilePath);
        }
        super.onSaveInstanceState(outState);
    }

    protected final String queryCardColumn(String column) {
        // Returns the column value from the first row whose card_id matches cardId, or null when
        // no row matches.
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{column}, "card_id LIKE ?", new String[]{cardId}, null);
        String result = null;
        if (cursor != null && cursor.moveToNext()) {
            result = cursor.getString(cursor.getColumnIndex(column));
        }
        cursor.close();
        return result;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add_photo:
                pickPhoto();
                break;
            case R.id.action_remove_card:
                confirmRemoveCard();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void pickPhoto() {
        // Caps a card at 50 photos. At 50 or more, an alert shows the limit in its message;
        // otherwise PickActivity starts with request code 300, which onActivityResult handles.
        if (photoAdapter.getCount() >= 50) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.activity_photocard_edit_reach_max_title));
            builder.setMessage(String.format(getResources().getString(R.string.activity_photocard_edit_reach_max_msg), String.valueOf(50)));
            builder.setPositiveButton(getResources().getString(R.string.ok), new NoOpClickListener());
            builder.show();
        } else {
            Intent intent = new Intent(this, PickActivity.class);
            startActivityForResult(intent, 300);
        }
    }

    /**
     * These BaseTask.TaskListener callbacks have no effect here; card removal completes through
     * onDeleted instead.
     */
    @Override
    public final void createProgress() {
    }

    @Override
    public final void dismisProgress() {
    }

    @Override
    public final void onPostExecute(Object result) {
        final Bundle b = (Bundle) result;
    }

    @Override
    public final void onAttatchAgain() {

    }

    @Override
    public final void onAllFinished() {
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final void onPreExecute() {

    }

    @Override
    public final void onProgressUpdate(Bundle values) {
    }

    @Override
    public final void onBackPressed() {
        // Up navigation and back presses that reach here pass false, so a TMP card with photos is
        // kept without a prompt.
        handleExit(false);
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    /**
     * Picks the exit by photo count and card kind. With photos, a TMP card on hardware back gets a
     * save, discard or cancel dialog, and any other case marks the card updated and finishes with
     * "finish" false. Without photos, a TMP card is cleared and finishes with true, while a stored
     * card goes through confirmRemoveCard. For example, a stored card with 3 photos just finishes
     * with false.
     */
    private void handleExit(boolean backPressed) {
        if (photoAdapter.getCount() > 0) {
            if (cardId.startsWith("TMP") && backPressed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.activity_photocard_save_card_alert)).setPositiveButton(getResources().getString(R.string.save), new PhotoCardSaveListener(this)).setNeutralButton(getResources().getString(R.string.discard), new PhotoCardConfirmListener(this)).setNegativeButton(getResources().getString(R.string.cancel), null).show();
            } else {
                photoAdapter.markCardUpdatedWithFlag();
                finishWithResult(false);
            }
        } else {
            if (cardId.startsWith("TMP")) {
                photoAdapter.clearPhotos();
                ContextUtils.sendAction(self, ContextUtils.getStringRes(self, R.string.action_update_card));
                finishWithResult(true);
            } else {
                confirmRemoveCard();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reports app activation to the Facebook app events logger, keyed by the app id string
        // resource, on each resume.
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
        updateAddPhotoButton();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 300 is the PickActivity launch from pickPhoto. Only a RESULT_OK reply that
            // carries data adds a photo; any other reply changes nothing.
            case 300:
                if (data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri selectedImageUri = data.getData();
                        getApplicationContext();
                        // The path of the returned URI is kept in the static tmpFilePath, so it is
                        // written into the saved state.
                        tmpFilePath = selectedImageUri.getPath();
                        photoAdapter.addPhoto(tmpFilePath);
                        photoAdapter.notifyDataSetChanged();
                        // Broadcasts the update action so that receivers learn about the new
                        // photo.
                        ContextUtils.sendAction(self, ContextUtils.getStringRes(self, R.string.action_update_card));
                    }
                    break;
                }
                break;
            default:
                break;
        }
    }

    // rearrange
    private DragSortListView.DropListener reorderListener = new DragSortListView.DropListener() {
        // A drop moves the photo in the adapter from its old row to its new row, then redraws the
        // list.
        @Override
        public final void drop(int fromPosition, int toPosition) {
            photoAdapter.movePhoto(fromPosition, toPosition);
            photoAdapter.notifyDataSetChanged();
        }
    };
    private DragSortListView.RemoveListener removeListener = new NoOpRemoveListener();

    private void updateAddPhotoButton() {
        Button addPhotoButton = (Button) findViewById(R.id.bt_add_photo);
        // The button shows only while the card has no photos, and its click handler is cleared
        // while it is hidden.
        if (photoAdapter.getCount() > 0) {
            addPhotoButton.setVisibility(View.GONE);
            addPhotoButton.setOnClickListener(null);
        } else {
            addPhotoButton.setVisibility(View.VISIBLE);
            addPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    pickPhoto();
                }
            });
        }
    }

    /**
     * Static so that other code can ask which card is open in the editor; it returns null when
     * none is.
     */
    public static String getCurrentCardId() {
        return currentCardId;
    }

    @Override
    public final void onDestroy() {
        // Dismisses the removal progress dialog before the window goes away, so the dialog does
        // not outlive the activity.
        if (removeProgress != null) removeProgress.dismiss();
        currentCardId = null;
        super.onDestroy();
    }

    public final void updateName(String name) {
        // Null or empty names are stored as the untitled placeholder. For "", both the action bar
        // title and the "name" column get the placeholder.
        if (name == null || name.length() < 1) {
            name = getResources().getString(R.string.activity_photocard_edit_untitled_card_name);
        }
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        getSupportActionBar().setTitle(name);
        values.put("name", name);
        // Each edit marks the row with status "U", then notifies CARDS_URI observers and
        // broadcasts the update action.
        values.put("status", "U");
        cr.update(CardProvider.CARDS_URI, values, "card_id like ?", new String[]{cardId});
        cr.notifyChange(CardProvider.CARDS_URI, null);
        ContextUtils.sendAction(self, ContextUtils.getStringRes(self, R.string.action_update_card));
    }

    public final void updateCategory(String category, String categoryId) {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        // Stores both the category label and cat_id; onCreate reads cat_id back to select the
        // spinner entry.
        values.put("category", category);
        values.put("cat_id", categoryId);
        values.put("status", "U");
        cr.update(CardProvider.CARDS_URI, values, "card_id like ?", new String[]{cardId});
        cr.notifyChange(CardProvider.CARDS_URI, null);
        ContextUtils.sendAction(self, ContextUtils.getStringRes(self, R.string.action_update_card));
    }

    private void updateRemoveIcon() {
        // Switches to the discard icon only for a TMP card whose list is empty. Because the menu
        // item and the list must both exist, calls made before onCreateOptionsMenu do nothing.
        if (removeMenuItem != null && imageListView != null && cardId.startsWith("TMP") && imageListView.getCount() == 0) {
            removeMenuItem.setIcon(R.drawable.ic_tint_action_discard);
        }
    }

    @Override
    public final void onDeleted(String deletedCardId) {
        // Deletes the card row and then its image rows, matched on the deleted id, before
        // finishing with "finish" true.
        getContentResolver().delete(CardProvider.CARDS_URI, " card_id like ?", new String[]{deletedCardId});
        getContentResolver().delete(CardProvider.IMAGES_REAL_URI, " card_id like ?", new String[]{deletedCardId});
        finishWithResult(true);
    }

    /**
     * Repeats the TMP discard steps from handleExit for code outside the instance: clear the
     * photos, broadcast the update, and finish with true.
     */
    static void discardTempCard(PhotoCardEdit mostCurrent) {
        mostCurrent.photoAdapter.clearPhotos();
        ContextUtils.sendAction(mostCurrent.self, ContextUtils.getStringRes(mostCurrent.self, R.string.action_update_card));
        mostCurrent.finishWithResult(true);
    }

    static void finishWithUntitledName(PhotoCardEdit self) {
        // An empty name field is filled with the untitled placeholder before finishing with
        // "finish" false.
        if (self.nameEditText.getText().length() == 0) {
            self.nameEditText.setText(ContextUtils.getStringRes(self.self, R.string.activity_photocard_edit_untitled_card_name));
        }
        self.finishWithResult(false);
    }

    private void finishWithResult(boolean finish) {
        // The result code is always RESULT_OK. The boolean "finish" extra is true on the removal
        // and discard paths and false when the card is kept.
        Bundle bundle = new Bundle();
        bundle.putBoolean("finish", finish);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
