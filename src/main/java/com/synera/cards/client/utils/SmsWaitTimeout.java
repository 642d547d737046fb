package com.synera.cards.client.utils;

import app.util.ContextUtils;

import com.synera.cards.client.R;

/**
 * Posted by PaymentProcess.sendPurchaseSms 30 s after the payment SMS is sent. If no payment
 * answer (SMS or push) has arrived by then, the process stops waiting and tells the user; the card
 * stays unpaid until the server reports the payment.
 */
final class SmsWaitTimeout implements Runnable {
    private final PaymentProcess process;

    SmsWaitTimeout(PaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        if (process.waiting) {
            try {
                process.stopWatchingSms();
            } catch (IllegalArgumentException e) {
                // the receiver was already unregistered
            }
            process.dismisProgress();
            ContextUtils.showAlert(process.activity, process.activity.getString(R.string.alert_sms_waiting_ignore));
        }
    }
}
