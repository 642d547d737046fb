/*
 * Shows the shopping cart from an order view model, lets the user change item counts and a note,
 * and moves on to a review screen. onCreateView wires the views, then observes four LiveData
 * streams (items, errors, total price, payment result) that redraw the list, show a retry
 * snackbar, or show a result dialog. The adapter and scroll decoration call back into this
 * fragment, which forwards cart edits to the view model. The note panel is shown or hidden as the
 * list leaves or reaches its bottom. The fragment must be attached to a CheckoutActivity, and the
 * view-model getters return null or an empty note before onCreateView has run.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.view.BottomScrollDecoration;

import app.adapter.CheckoutAdapter;
import app.util.ContextUtils;
import app.callbacks.CheckoutCallbacks;

import java.util.List;

public class  CheckoutFragment extends AnalyticsFragment  implements CheckoutCallbacks,View.OnClickListener,BottomScrollDecoration.BottomListener {
    TextView totalPrice;
    RecyclerView list;
    CheckoutAdapter adapter;
    CheckoutActivity activity;
    OrderNGViewmodel viewModel;
    TextView emptyView;
    View noteLayout;
    Button payButton;
    EditText noteView;
    /**
     * Both callbacks and host point at this fragment once onCreateView runs; the adapter receives
     * callbacks and the scroll decoration receives host.
     */
    CheckoutFragment callbacks;
    CheckoutFragment host;
    /**
     * Holds the last retry snackbar so cart edits can dismiss it; stays null until an error has
     * been shown.
     */
    private Snackbar snackbar=null;
        @Override
        public PaymentMethod getPaymentMethod() {
            // viewModel is assigned only in onCreateView, so these getters return null, or an
            // empty note, when called earlier.
            if (viewModel!=null)
            return viewModel.getCurrentPaymentmethod();
                else
                return null;
        }

        @Override
        public void setNote(String note) {
            if (viewModel!=null)
            viewModel.setCurrentNote(note);

        }

        @Override
        public void addItem(String productId, int num) {
            viewModel.addItemNumber(productId,num);
        }

        @Override
        public void decreaseItem(String productId) {
            // An open retry snackbar is dismissed before the cart changes, as in removeItem and
            // setMaxItem, so it does not stay over the updated list.
            if (snackbar!=null)
                snackbar.dismiss();
             viewModel.minItem(productId);

        }

        @Override
        public void removeItem(String productId) {
            if (snackbar!=null)
                snackbar.dismiss();
            viewModel.deleteItem(productId);

        }

        @Override
        public String getNote() {
            if (viewModel!=null)
            return viewModel.getCurrentNote();
                else
                    return "";
        }

        @Override
        public ShipmentMethod getShipmentMethod() {
            if (viewModel!=null)
            return viewModel.getCurrentShipmentMethod();
                else
                return null;
        }

        @Override
        public void setMaxItem(String productId) {
            if (snackbar!=null)
                snackbar.dismiss();
           viewModel.maxItem(productId);
        }

    @Override
    public String getCurrency() {
        if (viewModel!=null)
            return viewModel.getCurrency();
        else
            return null;
    }

    @Override
    public void onBottomReached() {
        // Reaching the list bottom hides the floating note panel, but only while it is visible;
        // the adapter refreshes its note first.
        if (noteLayout.getVisibility()==View.VISIBLE){
            if (adapter!=null)
                adapter.refreshNote();

            noteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CheckoutActivity, or the cast throws ClassCastException; the stored
        // reference is used for the action bar, the adapter and FinishOnClickListener.
        activity= (CheckoutActivity) context;
    }

    @Override
    public void onNoteSaved() {


    }

    @Override
    public void onNoteCleared() {


    }

    @Override
    public void onLeaveBottom() {
        // Only acts while the panel is hidden; the panel text is reloaded from the view model, and
        // the TextWatcher then writes that same text back as the current note.
        if (noteLayout.getVisibility()==View.GONE) {
            noteView.setText(viewModel.getCurrentNote());
            noteLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Pay now swaps ReviewCheckoutFragment into R.id.content and adds it to the back stack, so
        // Back returns to the cart.
        if( id == R.id.paynow) {
            FragmentActivity activity= this.activity;
            if(activity!=null)
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content, new ReviewCheckoutFragment())
                        .addToBackStack(null)
                        .commit();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root= inflater.inflate(R.layout.content_checkout, container, false);
        host=this;
        list=root.findViewById(R.id.list);
        noteLayout=root.findViewById(R.id.note_layout);
        // The note panel starts hidden and appears only through onLeaveBottom.
        noteLayout.setVisibility(View.GONE);
        emptyView=root.findViewById(R.id.empty);
        noteView=root.findViewById(R.id.note_view);
        noteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change writes the full text to the view model, so the note is kept
                // without a separate save step.
                if (viewModel!=null)
                viewModel.setCurrentNote(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
         String text = getString(R.string.cart_title);

        // Uses the activity stored in onAttach, which runs before onCreateView.
        activity.getSupportActionBar().setTitle(text);
        payButton=root.findViewById(R.id.paynow);
        payButton.setOnClickListener(this);
        totalPrice=root.findViewById(R.id.total_price);


        callbacks=this;
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(true);
        list.setLayoutManager(layoutManager);

        // The view model comes from OrderNGViewmodel.getInstance, not from a ViewModelProvider,
        // and is read at once to fill the note field.
        viewModel = OrderNGViewmodel
                .getInstance();
        noteView.setText(viewModel.getCurrentNote());

        // Observers are bound to the view lifecycle owner, so they stop when the view is destroyed
        // and are added again on the next onCreateView.
        viewModel.getOrdersData().observe(getViewLifecycleOwner(), new Observer<List>() {
            @Override
            public void onChanged(@Nullable List orderItems) {
                     // A non-empty list builds a new adapter on each change, and the decoration is
                     // added only when none exists, so new adapters do not stack decorations. A
                     // null or empty list hides the list, shows the empty text and disables Pay
                     // now.
                     if (orderItems!=null && orderItems.size()>0) {
                         emptyView.setVisibility(View.GONE);
                         adapter = new CheckoutAdapter(activity, orderItems, callbacks);
                         if (list.getItemDecorationCount()==0)
                             list.addItemDecoration(new BottomScrollDecoration(host));
                         payButton.setEnabled(true);
                         list.setVisibility(View.VISIBLE);
                         list.setAdapter(adapter);

                     }else{
                         list.setVisibility(View.GONE);
                         emptyView.setVisibility(View.VISIBLE);
                         emptyView.setText("No items");
                         payButton.setEnabled(false);
                     }
            }
        });
        viewModel.getError().observe(getViewLifecycleOwner(), new Observer<ResultResponse>() {
            @Override
            public void onChanged(@Nullable ResultResponse result) {
                if (result != null) {
                        // Codes -2 and 201 are ignored. Any other code shows a retry snackbar
                        // whose button calls updateCart, and then the error is cleared in the view
                        // model.
                        if (result.code!=-2 && result.code!=201)
                        {
                            snackbar =
                                    ContextUtils.showRetrySnackbar(getActivity().findViewById(android.R.id.content), getString(R.string.MSG_NETWORK_ERROR),
                                    new RetryClickListener2(CheckoutFragment.this));

                            viewModel.resetError();
                        }
                }
            }
        });
        viewModel.getOrderAllPrice().observe(getViewLifecycleOwner(), new Observer<Float>() {
            @Override
            public void onChanged(@Nullable Float price) {
                // The total is formatted with the view model's unit.
                totalPrice.setText(getString(R.string.total_price,ContextUtils.formatCurrency( activity,price, viewModel.getUnit())));
            }
        });
        viewModel.getResult().observe(getViewLifecycleOwner(), new Observer<Bundle>() {
            @Override
            public void onChanged(@Nullable Bundle result) {
                if (result != null) {
                    boolean status = result.getBoolean("status");
                    String msg = result.getString("msg");
                    result.getString("transaction_id");
                    result.getInt("code");
                    // On success, the dialog's button runs FinishOnClickListener, which finishes
                    // the activity with RESULT_OK. On failure, the message from the bundle is
                    // shown. In both cases the result is reset afterwards.
                    if (status) {

                        ContextUtils.showDialog("Used credits successfully.", activity,  new FinishOnClickListener(CheckoutFragment.this));
                    }else
                    {
                        ContextUtils.showAlert(activity,msg);
                    }

                    viewModel.resetResult();

                }
            }
        });
        return root;
    }

    @Override
    public void onPause() {
        // Clears any pending error before pausing.
        if (viewModel!=null)
            viewModel.resetError();

        super.onPause();
    }
}
