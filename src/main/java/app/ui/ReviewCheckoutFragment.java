/*
 * Runs the order review step of checkout, with a list of order rows, a total, a note area and a
 * pay button, all driven by OrderNGViewmodel. onAttach must cast the host to CheckoutActivity
 * before onCreateView runs. onCreateView fetches the view model, wires the list and registers
 * lifecycle-bound observers on its LiveData. The adapter calls back through CheckoutCallbacks to
 * open the shipment and payment pickers, read or set the note and change item quantities, and each
 * call is forwarded to the view model. The pay button shows a static spinner and calls placeOrder,
 * and the response and error observers close that spinner and then either open order history or
 * show an alert.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CheckoutReviewAdapter;
import app.callbacks.CheckoutCallbacks;
import app.util.ContextUtils;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.view.BottomScrollDecoration;

import java.util.ArrayList;
import java.util.List;

public class ReviewCheckoutFragment extends AnalyticsFragment implements CheckoutCallbacks, View.OnClickListener, BottomScrollDecoration.BottomListener {

    /**
     * Static, so one spinner reference is shared by every instance; onClick creates it only when
     * none is showing, and dismisProgress cancels it and sets it back to null.
     */
    public static ProgressDialog progressDialog;

    RecyclerView recyclerView;
    OrderNGViewmodel viewModel;
    CheckoutReviewAdapter adapter;
    CheckoutActivity activity;
    TextView totalPriceView;
    Button payButton;
    /**
     * Both owner fields are set to this in onCreateView before the observers that read them are
     * registered; the anonymous observers pass them to the adapter and the scroll decoration.
     */
    ReviewCheckoutFragment adapterOwner;
    ReviewCheckoutFragment decorationOwner;
    View noteLayout;

    /**
     * Lists only active shipment methods by name and preselects the current one by its position
     * among those active entries, not in the full list. For example, with A (id 1, active), B (id
     * 2, inactive) and C (id 3, active) and a current id of 3, the dialog shows [A, C] with index
     * 1 checked. If the current method is not active, the first entry stays checked.
     * getCurrentShipmentMethod must not return null, since its id is read.
     */
    @Override
    public void showShipmentDialog() {
        if (viewModel != null) {
            List<ShipmentMethod> methods = viewModel.getListShipmentmethod();
            List<String> validOption = new ArrayList<>();
            int checked = 0;
            ShipmentMethod currentMethod = viewModel.getCurrentShipmentMethod();
            int currentShip = currentMethod.id;
            int n = 0;
            for (int i = 0, size = methods.size(); i < size; ++i) {
                if (methods.get(i).isActive) {
                    if (methods.get(i).id == currentShip) {
                        checked = n;
                    }
                    validOption.add(methods.get(i).name);
                    n++;
                }

            }
            String[] array = validOption.toArray(new String[validOption.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setSingleChoiceItems(array, checked, new DialogInterface.OnClickListener() {
                // idx is a position in the filtered list, so the active methods are filtered again
                // in the same order to map it back to a method; this holds only if the list has
                // not changed since the dialog opened.
                public void onClick(DialogInterface dialog, int idx) {
                    //Applying selected shipment method then refresh UI of checkout screen
                    if (viewModel != null) {
                        List<ShipmentMethod> methods = viewModel.getListShipmentmethod();
                        List<ShipmentMethod> validOption = new ArrayList<>();

                        for (int i = 0, size = methods.size(); i < size; ++i) {
                            if (methods.get(i).isActive) {
                                validOption.add(methods.get(i));
                            }
                        }
                        ShipmentMethod selected = validOption.get(idx);
                        viewModel.setCurrentShipmentmethod(selected.id);
                        adapter.refreshShipment();
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Uses the same filtering and preselection as showShipmentDialog, applied to payment methods.
     * Here currentShip holds the current payment method's id, and the click handler refreshes the
     * payment row instead.
     */
    @Override
    public void showPaymentDialog() {
        if (viewModel != null) {
            List<PaymentMethod> methods = viewModel.getListPaymentmethod();
            List<String> validOption = new ArrayList<>();
            int checked = 0;
            PaymentMethod currentMethod = viewModel.getCurrentPaymentmethod();
            int currentShip = currentMethod.id;
            int n = 0;
            for (int i = 0, size = methods.size(); i < size; ++i) {
                if (methods.get(i).isActive) {
                    if (methods.get(i).id == currentShip) {
                        checked = n;
                    }
                    validOption.add(methods.get(i).name);
                    n++;
                }

            }
            String[] array = validOption.toArray(new String[validOption.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setSingleChoiceItems(array, checked, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int idx) {
                    //Applying selected payment method then refresh UI of checkout screen
                    if (viewModel != null) {
                        List<PaymentMethod> methods = viewModel.getListPaymentmethod();
                        List<PaymentMethod> validOption = new ArrayList<>();

                        for (int i = 0, size = methods.size(); i < size; ++i) {
                            if (methods.get(i).isActive) {
                                validOption.add(methods.get(i));
                            }
                        }
                        PaymentMethod selected = validOption.get(idx);
                        viewModel.setCurrentPaymentmethod(selected.id);
                        adapter.refreshPayment();
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Falls back to an empty note before onCreateView has set viewModel.
     */
    @Override
    public String getNote() {
        return viewModel != null ? viewModel.getCurrentNote() : "";
    }

    @Override
    public void setNote(String note) {
        if (viewModel != null) {
            viewModel.setCurrentNote(note);
        }
    }

    /**
     * Unlike the getters, the item mutators read viewModel without a null check, so the adapter
     * may call them only after onCreateView has run.
     */
    @Override
    public void addItem(String cartId, int quantity) {
        viewModel.addItemNumber(cartId, quantity);
    }

    @Override
    public void removeItem(String cartId) {
        viewModel.deleteItem(cartId);
    }

    @Override
    public void decreaseItem(String cartId) {
        viewModel.minItem(cartId);
    }

    @Override
    public void setMaxItem(String cartId) {
        viewModel.maxItem(cartId);
    }

    /**
     * The three getters return null until viewModel is set.
     */
    @Override
    public String getCurrency() {
        return viewModel != null ? viewModel.getCurrency() : null;
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        return viewModel != null ? viewModel.getCurrentPaymentmethod() : null;
    }

    @Override
    public ShipmentMethod getShipmentMethod() {
        return viewModel != null ? viewModel.getCurrentShipmentMethod() : null;
    }

    /**
     * Both scroll-edge callbacks hide the note layout, so it stays GONE whether the list reaches
     * or leaves its bottom.
     */
    @Override
    public void onLeaveBottom() {
        noteLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBottomReached() {
        noteLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException for any other host; onCreateView relies on this field for the
        // action bar and the adapter.
        activity = (CheckoutActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.content_review_checkout, container, false);
        decorationOwner = this;
        recyclerView = (RecyclerView) contentView.findViewById(R.id.list);
        noteLayout = contentView.findViewById(R.id.note_layout);
        noteLayout.setVisibility(View.GONE);
        payButton = (Button) contentView.findViewById(R.id.paynow);
        activity.getSupportActionBar().setTitle(getString(R.string.review_order_title));
        payButton.setOnClickListener(this);
        totalPriceView = (TextView) contentView.findViewById(R.id.total_price);
        adapterOwner = this;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Every observer below passes this as its lifecycle owner, so it stops receiving updates
        // once the fragment is destroyed.
        viewModel = OrderNGViewmodel.getInstance();
        viewModel.getOrdersData().observe(this, new Observer<List>() {
            @Override
            public void onChanged(@Nullable List orders) {
                // Each orders emission builds a new adapter and replaces the old one. The
                // decoration count check keeps a single BottomScrollDecoration across repeated
                // emissions.
                adapter = new CheckoutReviewAdapter(activity, orders, adapterOwner);
                if (recyclerView.getItemDecorationCount()==0)
                    recyclerView.addItemDecoration(new BottomScrollDecoration(decorationOwner));
                recyclerView.setAdapter(adapter);
            }
        });

        viewModel.getPlaceOrderResponse().observe(this, new Observer<CartUpdateResponse>() {
            @Override
            public void onChanged(@Nullable final CartUpdateResponse response) {
                // The spinner is closed on every emission, including null ones, before the
                // response is examined.
                dismisProgress();
                if (response != null) {
                    if (response.status) {
                        // On success, order history is opened for this card and order with its
                        // dialog flag set. The cart is updated first, and the hosting activity
                        // finishes so that back does not return to the review.
                        Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
                        final Bundle extras = new Bundle();
                        extras.putString("arg_cardid", viewModel.getCardID());
                        extras.putString("arg_orderid", response.id);
                        extras.putBoolean("arg_showdialog", true);
                        viewModel.updateCart();
                        intent.putExtras(extras);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        ContextUtils.showAlertWithTitle(getContext(), getActivity().getString(R.string.msg_payment_error), response.msg);
                    }
                    // Reached after both the success and the failure branch, but not for a null
                    // response.
                    viewModel.resetPlaceOrderResponse();
                }

            }
        });

        viewModel.getOrderAllPrice().observe(this, new Observer<Float>() {
            @Override
            public void onChanged(@Nullable Float aFloat) {
                // The total is the items price plus the delivery fee, and both observers compute
                // the same sum, so a change to either LiveData refreshes it. For example, 20.0
                // plus 5.0 is shown as 25.0 in viewModel's unit. Both values must be non-null,
                // since the Float sum unboxes them.
                totalPriceView.setText(getString(R.string.total_price,
                        ContextUtils.formatCurrency(activity, aFloat + viewModel.getOrderDFee().getValue(),
                                viewModel.getUnit())));
            }
        });

        viewModel.getOrderDFee().observe(this, new Observer<Float>() {
            @Override
            public void onChanged(@Nullable Float aFloat) {
                totalPriceView.setText(getString(R.string.total_price,
                        ContextUtils.formatCurrency(activity, aFloat + viewModel.getOrderAllPrice().getValue(),
                                viewModel.getUnit())));
            }
        });

        viewModel.getResult().observe(this, new Observer<Bundle>() {
            @Override
            public void onChanged(@Nullable Bundle result) {
                if (result != null) {
                    // The result bundle carries a boolean status, and its msg is shown on failure.
                    boolean status = result.getBoolean("status");
                    String msg = result.getString("msg");
                    final String transactionId = result.getString("transaction_id");
                    int code = result.getInt("code");
                    if (status) {
                        //Use credit success
                        ContextUtils.showDialog("Used credits successfully.", activity, new FinishOnClickListener2(ReviewCheckoutFragment.this));
                    } else {
                        ContextUtils.showAlert(activity, msg);
                    }
                    viewModel.resetResult();
                }
            }
        });

        viewModel.getError().observe(this, new Observer<ResultResponse>() {
            @Override
            public void onChanged(@Nullable ResultResponse response) {
                dismisProgress();
                if (response != null) {
                    // Code -2 produces no alert and no reset, only the closed spinner. Code 123
                    // shows the generic network error string, and every other code shows the
                    // server's msg; for example, code 500 with msg "Declined" shows "Declined".
                    if (response.code != -2) {
                        String errorMsg = getContext().getString(R.string.MSG_NETWORK_ERROR);
                        if (response.code != 123) {
                            errorMsg = response.msg;
                        }
                        ContextUtils.showAlertWithTitle(getContext(), getContext().getString(R.string.msg_payment_error), errorMsg);
                        viewModel.resetError();
                    }
                }
            }
        });

        return contentView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.paynow) {
            // A new spinner is built only when none exists or the old one is hidden, so repeated
            // clicks do not stack dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                try {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    progressDialog = null;
                }
            }

            // The note comes from the adapter, which exists only after the orders LiveData has
            // emitted at least once.
            viewModel.placeOrder(this, getActivity(), adapter.getNote());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful payment result clears the items and finishes with RESULT_OK; other result
        // codes leave the screen open.
        if (requestCode == OrderNGViewmodel.REQUEST_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.clearItem();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else if (requestCode == 3123) {
            Log.d("mymy", "data");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the non-cancelable spinner whenever the fragment pauses, so it is not left over
        // the screen.
        dismisProgress();
    }

    /**
     * Cancels and then dismisses the shared dialog, and an IllegalArgumentException from either
     * call is only logged. A null reference makes this a no-op, so the observers and onPause may
     * all call it.
     */
    public void dismisProgress() {
        if (progressDialog != null) {
            try {
                // The reference is cleared afterwards, so onClick creates a new dialog when
                // one is needed.
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }
}
