/*
 * Lays out the checkout cart in a RecyclerView as one row per Order followed by a single note row
 * at the end. Order rows show the image, name, quantity, description and either one price or a
 * discounted price beside a struck-through original. Their minus, plus and delete buttons pass the
 * bound product id to CheckoutCallbacks. The note row's EditText reports each edit through this
 * adapter, acting as its TextWatcher, to listener.setNote, and refreshNote pushes the listener's
 * note back into it. The adapter keeps the most recently created note holder so that refreshNote
 * can reach it. showQuantityDialog opens a number-entry dialog for one order holder.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.CheckoutCallbacks;
import app.config.ApiConfig;
import app.listeners.QuantityClickListener;
import app.ui.CheckoutFragment;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.GlideHelper;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.Order;

import java.util.List;

public final class CheckoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TextWatcher {

    private static final int TYPE_ORDER = 0;
    private static final int TYPE_NOTE = 1;
    /**
     * Public so that OrderViewHolder.showQuantityDialog can read it through getAdapter().
     */
    public android.content.Context context;
    /**
     * Set only when the note row is created in onCreateViewHolder; until then it is null and
     * refreshNote does nothing.
     */
    private NoteViewHolder noteHolder;
    /**
     * The fragment passed to the constructor; every use in this adapter checks it for null first.
     */
    private CheckoutCallbacks listener;
    private List<Order> orders;
    private LayoutInflater inflater;

    public CheckoutAdapter(CheckoutActivity activity, List<Order> orders, CheckoutFragment f) {
        this.context = activity;
        inflater = LayoutInflater.from(context);
        this.orders = orders;
        listener = f;
    }

    @Override
    public int getItemCount() {
        // Orders plus one note row. For example, 3 orders give 4 rows with the note at position 3;
        // a null list shows no rows at all, not even the note.
        return (orders == null) ? 0 : (orders.size() + 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id follows the slot and not the Order in it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The note row follows the last order.
        return (orders != null && position == orders.size()) ? TYPE_NOTE : TYPE_ORDER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ORDER) {
            View view = inflater.inflate(R.layout.item_order_checkout, parent, false);
            ImageButton deleteButton = view.findViewById(R.id.item_delete);
            // Each created order view gets its own delete drawable tinted with the accent colour
            // before it is set on the button.
            Drawable d = ResourcesCompat.getDrawable(deleteButton.getResources(), R.drawable.ic_icon_delete, null);
            DrawableCompat.setTint(d, deleteButton.getResources().getColor(R.color.accent));
            DrawableCompat.setTint(d, deleteButton.getResources().getColor(R.color.accent));
            deleteButton.setImageDrawable(d);
            return new OrderViewHolder(context, view, listener);
        } else {
            View view = inflater.inflate(R.layout.checkout_note, parent, false);
            // The adapter is registered as the watcher before the constructor calls setText, so
            // seeding the note (the listener's note, or "" without a listener) already passes
            // through onTextChanged back to setNote.
            noteHolder = (listener != null) ? new NoteViewHolder(view, listener.getNote(), this) : new NoteViewHolder(view, "", this);
            return noteHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // 0 is TYPE_ORDER. The note row is not bound here: its text is set when it is created and
        // later through refreshNote.
        if (getItemViewType(position) == 0) {
            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            // Orders start at position 0, so the position is used directly as the list index.
            Order order = orders.get(position);
            // Fills the three placeholders of urlFormat with the order's image path, the session
            // token and the session id read when the holder was built.
            String url = String.format(orderHolder.urlFormat, order.image, orderHolder.token, orderHolder.uuid);
            GlideHelper.with(context).load(url).centerCrop().into(orderHolder.image);
            // Html.fromHtml parses markup in the name, and toString keeps only the plain text.
            orderHolder.name.setText(Html.fromHtml((order.product_name)).toString());
            orderHolder.productId = order.credit_product_id;
            int numOrder = order.numorder;
            // At a quantity of 1 or less the minus button is disabled, so this button cannot ask
            // to decrease the order below one.
            if (numOrder <= 1) {
                orderHolder.minButton.setEnabled(false);
            } else {
                orderHolder.minButton.setEnabled(true);
            }
            orderHolder.quantity.setText(String.valueOf(numOrder));
            orderHolder.description.setText(Html.fromHtml((order.description)).toString());
            float priceNo = order.product_price;
            float price = order.product_price_beforediscount;
            String currency = order.currency;
            // A before-discount price above 0.000001 counts as a discount: the single price is
            // hidden, the current and original prices are shown, and the description gets one
            // line. Otherwise, for example at 0, only the single price shows and the description
            // gets two lines. Both branches set every visibility because holders are recycled
            // between rows.
            if (price > 0.000001) {
                orderHolder.singlePrice.setVisibility(View.GONE);
                orderHolder.priceView.setVisibility(View.VISIBLE);
                orderHolder.originalPrice.setVisibility(View.VISIBLE);
                orderHolder.description.setMaxLines(1);
                orderHolder.priceView.setText(ContextUtils.formatCurrencyOrFree(orderHolder.context, priceNo, currency));
                orderHolder.originalPrice.setText(ContextUtils.formatCurrencyOrFree(orderHolder.context, price, currency));
            } else {
                orderHolder.description.setMaxLines(2);
                orderHolder.priceView.setVisibility(View.GONE);
                orderHolder.originalPrice.setVisibility(View.GONE);
                orderHolder.singlePrice.setVisibility(View.VISIBLE);
                orderHolder.singlePrice.setText(ContextUtils.formatCurrencyOrFree(orderHolder.context, priceNo, currency));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Sends the whole current text on every change, not only the changed part.
        if (listener != null)
            listener.setNote(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Copies the listener's note into the note field. The adapter is also the field's watcher, so
     * this setText sends the same text straight back to setNote.
     */
    public void refreshNote() {
        if (noteHolder != null && listener != null) {
            noteHolder.noteEdit.setText(listener.getNote());
        }
    }

    /**
     * Holder for the note row, which owns the EditText the adapter watches.
     */
    public final class NoteViewHolder extends RecyclerView.ViewHolder {

        public EditText noteEdit;

        public NoteViewHolder(View itemView, String note, TextWatcher textWatcher) {
            super(itemView);
            noteEdit = itemView.findViewById(R.id.note_view);
            noteEdit.addTextChangedListener(textWatcher);
            noteEdit.setText(note);
        }

    }

    /**
     * Holder for one order row. It keeps its views, the bound product id, and a session token and
     * id fetched once when it is constructed.
     */
    public final class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;
        TextView name, description, quantity, originalPrice, singlePrice, priceView;
        Button minButton, maxButton;
        ImageButton deleteButton;
        String token, uuid, productId;
        Context context;
        /**
         * The three %s placeholders take the image path, token and uuid, in that order, as used in
         * onBindViewHolder.
         */
        String urlFormat = ApiConfig.BASE_URL + "%s?token=%s&uuid=%s";
        CheckoutCallbacks listener;

        public OrderViewHolder(Context context, View view, CheckoutCallbacks listener) {
            super(view);
            this.context = context;
            image = view.findViewById(R.id.imageview);
            name = view.findViewById(androidx.media.R.id.title);
            description = view.findViewById(R.id.detail);
            singlePrice = view.findViewById(R.id.total_price);
            quantity = view.findViewById(R.id.total_number);
            // Tapping the quantity text is handled by a QuantityClickListener given this holder.
            quantity.setOnClickListener(new QuantityClickListener(this, 1));
            originalPrice = view.findViewById(R.id.total_discount);
            // ORs the strike-through flag into the existing paint flags so the other flags are
            // kept.
            originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            priceView = view.findViewById(R.id.total_price_no);
            // The token and id are read once per holder and reused for every order later bound to
            // it.
            CardApi api = new CardApi(context, ApiConfig.BASE_URL);
            token = api.getSessionToken();
            uuid = api.getSessionId();
            minButton = view.findViewById(R.id.min_item);
            maxButton = view.findViewById(R.id.max_item);
            deleteButton = view.findViewById(R.id.item_delete);
            // All three buttons share onClick, which tells them apart by view id.
            minButton.setOnClickListener(this);
            maxButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // productId is set in onBindViewHolder, so a click reports the product currently shown
            // in this row.
            int id = view.getId();
            if (listener != null) {
                if (id == R.id.min_item) {
                    listener.decreaseItem(productId);
                } else if (id == R.id.max_item) {
                    listener.setMaxItem(productId);
                } else if (id == R.id.item_delete) {
                    listener.removeItem(productId);
                }
            }
        }

        /**
         * Builds a dialog with a number field prefilled from the holder's quantity text and the
         * cursor at its end. OK is handled by SubmitQuantityListener, Cancel by
         * DismissKeyboardListener, and LimitQuantityWatcher watches the field together with the OK
         * button. The soft keyboard is toggled only when the field takes focus.
         */
        public static void showQuantityDialog(final CheckoutAdapter.OrderViewHolder holder) {
            final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(holder.getAdapter().context);
            LayoutInflater inflater = LayoutInflater.from(holder.getAdapter().context);
            View dialogView = inflater.inflate(R.layout.dialog_input_number, null);
            dialogBuilder.setView(dialogView);

            android.app.AlertDialog alertDialog = dialogBuilder.create();
            // getWindow() is read after create() and before show().
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            final EditText inputNumber = dialogView.findViewById(R.id.input);
            final Button btOk = dialogView.findViewById(R.id.btOk), btCancel = dialogView.findViewById(R.id.btCancel);
            btCancel.setOnClickListener(new DismissKeyboardListener(holder, alertDialog));
            btOk.setOnClickListener(new SubmitQuantityListener(holder, inputNumber, alertDialog));
            inputNumber.setOnFocusChangeListener(new SelectAllOnFocusListener(inputNumber));
            if (inputNumber.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) holder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(2, 0);
            }
            // The watcher is added before setText, so the prefilled quantity also passes through
            // LimitQuantityWatcher.
            inputNumber.addTextChangedListener(new LimitQuantityWatcher(inputNumber, btOk));
            inputNumber.setText(holder.quantity.getText());
            inputNumber.setSelection(inputNumber.getText().length());
            alertDialog.show();
        }

        /**
         * Gives showQuantityDialog the enclosing adapter instance this holder belongs to.
         */
        private CheckoutAdapter getAdapter() {
            return CheckoutAdapter.this;
        }
    }
}
