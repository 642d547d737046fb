package com.synera.cards.client;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderNGViewmodel;

import co.omise.android.api.Client;
import kotlin.jvm.internal.Ref;

import app.task.CartUpdateTask;
import app.util.ContextUtils;

/**
 * The card form of a checkout paid by credit card. The card is turned into a token by the card
 * service (Omise), and the cart is then placed as an order with that token. A paid order returns
 * RESULT_OK to the checkout; a refused card or order leaves the checkout as it is.
 */
public class CreditCardActivity extends BaseAppActivity implements View.OnClickListener, CartUpdateTask.CartUpdateListener {

    private EditText nameView, numberView, monthView, yearView, cvvView;
    private Button payButton;
    private View progress;
    private OrderNGViewmodel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);
        nameView = findViewById(R.id.card_name);
        numberView = findViewById(R.id.card_number);
        monthView = findViewById(R.id.card_expiry_month);
        yearView = findViewById(R.id.card_expiry_year);
        cvvView = findViewById(R.id.card_cvv);
        payButton = findViewById(R.id.paynow);
        progress = findViewById(R.id.progress);
        payButton.setOnClickListener(this);
        viewModel = OrderNGViewmodel.getInstance();
    }

    @Override
    public void onClick(View v) {
        String number = numberView.getText().toString().replaceAll("\\s", "");
        String last4 = number.length() >= 4 ? number.substring(number.length() - 4) : number;
        Ref.ObjectRef<String> selected = new Ref.ObjectRef<>();
        selected.element = number;
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.card_pay_confirm, last4))
                .setPositiveButton(R.string.card_pay, new CreditCardSelectListener(selected, this))
                .setNegativeButton(R.string.linepay_cancel, null)
                .show();
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Pays with the card number chosen, using the other details of the form. */
    public void selectCard(String number) {
        progress.setVisibility(View.VISIBLE);
        payButton.setEnabled(false);
        int year = toInt(yearView.getText().toString());
        if (year >= 0 && year < 100) year += 2000;
        new Client(getString(R.string.omise_public_key)).createToken(nameView.getText().toString(), number,
                toInt(monthView.getText().toString()), year, cvvView.getText().toString(),
                new Client.TokenCallback() {
                    @Override
                    public void onTokenCreated(String tokenId) {
                        if (viewModel == null) {
                            onError(getString(R.string.MSG_NETWORK_ERROR));
                            return;
                        }
                        viewModel.placeOrderWithToken(CreditCardActivity.this, tokenId, CreditCardActivity.this);
                    }

                    @Override
                    public void onError(String message) {
                        progress.setVisibility(View.GONE);
                        payButton.setEnabled(true);
                        ContextUtils.showAlert(CreditCardActivity.this, message);
                    }
                });
    }

    @Override
    public void onPlaceorderFinish(CartUpdateResponse result) {
        progress.setVisibility(View.GONE);
        payButton.setEnabled(true);
        if (result != null && result.status) {
            ContextUtils.showDialog(getString(R.string.card_paid), this, new CreditCardResultListener(this));
        } else {
            ContextUtils.showAlert(this, result != null && result.msg != null ? result.msg : getString(R.string.MSG_NETWORK_ERROR));
        }
    }
}
