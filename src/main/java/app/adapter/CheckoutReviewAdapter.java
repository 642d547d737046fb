/*
 * Renders the checkout review list as a header row, one row per Order, and a footer holding the
 * note plus the payment and shipment details. Order rows show the image, name, an "x" quantity and
 * the current price. The footer reads the note and both methods from CheckoutCallbacks when it is
 * created. Tapping its payment or shipment section asks the listener to show the matching dialog,
 * and refreshPayment and refreshShipment rebind those sections afterwards. The adapter keeps the
 * most recently created footer holder, which getNote and both refresh methods use.
 */
package app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.CheckoutCallbacks;
import app.config.ApiConfig;
import app.ui.ReviewCheckoutFragment;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.GlideHelper;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ShipmentMethod;

import java.util.List;

public final class CheckoutReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TextWatcher {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ORDER = 1;
    private static final int TYPE_FOOTER = 2;
    private List<Order> orders;
    private LayoutInflater inflater;
    /**
     * Public so that code holding the adapter can reach its context.
     */
    public Context context;
    /**
     * Set only when the footer row is created; until then getNote returns null and both refresh
     * methods do nothing.
     */
    private ReviewFooterViewHolder footerHolder;
    private CheckoutCallbacks listener;

    public CheckoutReviewAdapter(CheckoutActivity activity, List<Order> orders, ReviewCheckoutFragment f) {
        context = activity;
        inflater = LayoutInflater.from(context);
        this.orders = orders;
        listener = f;
    }

    @Override
    public int getItemCount() {
        // Two extra rows. For example, 2 orders give 4 rows: the header at 0, orders at 1 and 2,
        // and the footer at 3. A null list gives no rows.
        return (orders == null) ? 0 : (orders.size() + 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Header first, then the orders, then the footer.
        return (orders != null) ? ((position == 0) ? TYPE_HEADER : ((position == orders.size() + 1) ? TYPE_FOOTER : TYPE_ORDER)) : TYPE_ORDER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
           View view = inflater.inflate(R.layout.item_header, parent, false);
           return new ReviewHeaderViewHolder(view);
        } else if (viewType == TYPE_ORDER) {
            View view = inflater.inflate(R.layout.item_order_review, parent, false);
            return new ReviewOrderViewHolder(context, view, listener);
        } else {
            View view = inflater.inflate(R.layout.checkout_review_footer, parent, false);
            // The footer is seeded with the listener's note, or "" when there is no listener; an
            // empty note hides the note layout in the footer.
            footerHolder = (listener != null) ? new ReviewFooterViewHolder(view, listener.getNote(), listener) : new ReviewFooterViewHolder(view, "", listener);
            return footerHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only order rows are bound here: the header has no data, and the footer is filled when it
        // is created and through the refresh methods.
        if (getItemViewType(position) == TYPE_ORDER) {
            ReviewOrderViewHolder orderHolder = (ReviewOrderViewHolder) holder;
            // Shifted by one for the header, so position 1 reads orders.get(0).
            Order order = orders.get(position - 1);
            String url = String.format(orderHolder.urlFormat, order.image, orderHolder.token, orderHolder.uuid);
            GlideHelper.with(context).load(url).centerCrop().into(orderHolder.image);
            orderHolder.name.setText(Html.fromHtml((order.product_name)).toString());
            orderHolder.productId = order.credit_product_id;
            int numOrder = order.numorder;
            // For example, a quantity of 3 shows "x3".
            orderHolder.quantity.setText(String.format("x%d", numOrder));
            orderHolder.description.setText(Html.fromHtml((order.description)).toString());
            float priceNo = order.product_price;
            String currency = order.currency;
            // Only the current product_price is shown; this list has no discount view.
            orderHolder.price.setText(ContextUtils.formatCurrencyOrFree(orderHolder.context, priceNo, currency));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (listener != null)
            listener.setNote(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    // Returns the note shown in the footer.
    public String getNote() {
        // Reads what the footer currently displays, or null before the footer exists.
        return (footerHolder != null) ? footerHolder.noteView.getText().toString() : null;
    }

    /**
     * Re-reads the selected payment method from the listener and rebinds the footer's payment
     * texts; it does nothing without a footer or a listener.
     */
    public void refreshPayment() {
        if (footerHolder != null && listener != null) {
            PaymentMethod method = listener.getPaymentMethod();
            bindPaymentMethod(footerHolder.paymentInfo, footerHolder.paymentRemark, method);
        }
    }

    /**
     * A remark that is null, empty or the literal text "null" is shown as "-".
     */
    private static void bindPaymentMethod(TextView paymentInfo, TextView paymentRemark, PaymentMethod method) {
        paymentInfo.setText(method.name);
        if (method.remark != null && !method.remark.isEmpty() && !method.remark.contentEquals("null")) {
            paymentRemark.setText(method.remark);
        } else {
            paymentRemark.setText("-");
        }
    }

    /**
     * Re-reads the shipment method and currency from the listener and rebinds the footer's
     * shipment views.
     */
    public void refreshShipment() {
        if (footerHolder != null && listener != null) {
            ShipmentMethod method = listener.getShipmentMethod();
            bindShipmentMethod(footerHolder.shipmentInfo, footerHolder.shipmentRemark, footerHolder.addressLayout,
                    footerHolder.shipmentFee, method, listener.getCurrency());
        }
    }

    /**
     * Uses the same remark rule as payment, but hides the remark view instead of showing "-". It
     * shows the fee formatted in the given currency only when the fee is non-zero, and shows the
     * address layout only when the method id is above 1. It is an instance method because
     * formatting needs the adapter's context.
     */
    private void bindShipmentMethod(TextView shipmentInfo, TextView shipmentRemark, View shipmentAddressLayout,
                                    TextView shipmentFee, ShipmentMethod method, String currency) {
        shipmentInfo.setText(method.name);
        if (method.remark != null && !method.remark.isEmpty() && !method.remark.contentEquals("null")) {
            shipmentRemark.setVisibility(View.VISIBLE);
            shipmentRemark.setText(method.remark);
        } else {
            shipmentRemark.setVisibility(View.GONE);
            // The text is reset even though the view is hidden.
            shipmentRemark.setText("-");
        }
        // The fee is compared exactly with 0 and cast to float for the currency formatter.
        if (method.fee != 0) {
            shipmentFee.setVisibility(View.VISIBLE);
            shipmentFee.setText(context.getString(R.string.delivery_fee_format,
                    ContextUtils.formatCurrencyOrFree(context, (float)method.fee, currency)));
        } else {
            shipmentFee.setVisibility(View.GONE);
        }
        // Ids 0 and 1 hide the address layout; for example, id 2 shows it.
        if (method.id > 1) {
            shipmentAddressLayout.setVisibility(View.VISIBLE);
        } else {
            shipmentAddressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for the footer; it keeps references to the note, payment, shipment and address views
     * that the refresh methods rebind.
     */
    public final class ReviewFooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView noteView;
        public View paymentLayout, shipmentLayout, addressLayout;
        public TextView paymentInfo, paymentRemark;
        public TextView shipmentInfo, shipmentRemark, shipmentFee;
        public TextView address;
        private CheckoutCallbacks listener;

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id ==  R.id.review_payment_method) {
                listener.showPaymentDialog();
            } else if (id ==  R.id.review_shipment_method) {
                listener.showShipmentDialog();
            }
        }

        public ReviewFooterViewHolder(View itemView, String note, CheckoutCallbacks listener) {
            super(itemView);
            noteView = itemView.findViewById(R.id.note_review);
            this.listener = listener;
            // A null or empty note hides the whole note layout instead of showing a blank note.
            if (note != null && !note.isEmpty()) {
                noteView.setText(note);
            } else {
                itemView.findViewById(R.id.note_layout).setVisibility(View.GONE);
            }
            paymentInfo = itemView.findViewById(R.id.payment_info);
            paymentRemark = itemView.findViewById(R.id.payment_remark);
            shipmentInfo = itemView.findViewById(R.id.shipment_info);
            shipmentRemark = itemView.findViewById(R.id.shipment_remark);
            shipmentFee = itemView.findViewById(R.id.shipment_fee);
            View payReceive = itemView.findViewById(R.id.payment_receive);
            paymentLayout = itemView.findViewById(R.id.review_payment_method);
            shipmentLayout = itemView.findViewById(R.id.review_shipment_method);
            addressLayout = itemView.findViewById(R.id.shipment_address_layout);
            address = itemView.findViewById(R.id.shipment_address);

            paymentLayout.setOnClickListener(this);
            shipmentLayout.setOnClickListener(this);

            // Initial binding: each method is bound only when the listener returns one, so
            // otherwise those views keep the text from the layout.
            PaymentMethod method = listener.getPaymentMethod();
            ShipmentMethod shipmentMethod = listener.getShipmentMethod();
            if (method != null)
                bindPaymentMethod(paymentInfo, paymentRemark, method);
            if (shipmentMethod != null) {
                bindShipmentMethod(shipmentInfo, shipmentRemark, addressLayout, shipmentFee, shipmentMethod, listener.getCurrency());
                // The address text is set here, when the footer is created.
                address.setText(shipmentMethod.address);
            }
        }
    }

    /**
     * Holder for one order row in the review. Like the cart holder, it fetches the session token
     * and id once and reuses them for each bound image URL.
     */
    public final class ReviewOrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        TextView name, description, quantity, price;
        String token, uuid, productId;
        Context context;
        /**
         * Filled in onBindViewHolder with the image path, token and uuid.
         */
        String urlFormat = ApiConfig.BASE_URL + "%s?token=%s&uuid=%s";
        CheckoutCallbacks listener;

        public ReviewOrderViewHolder(Context context, View view, CheckoutCallbacks listener) {
            super(view);
            this.context = context;
            image = view.findViewById(R.id.imageview);
            name = view.findViewById(androidx.media.R.id.title);
            description = view.findViewById(R.id.detail);
            price = view.findViewById(R.id.total_price);
            quantity = view.findViewById(R.id.total_number);
            CardApi api = new CardApi(context, ApiConfig.BASE_URL);
            token = api.getSessionToken();
            uuid = api.getSessionId();
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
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
    }

    /**
     * Header holder with no bound data; the row shows the item_header layout as inflated.
     */
    public final class ReviewHeaderViewHolder extends RecyclerView.ViewHolder {

        public ReviewHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
