/*
 * For each newly tracked barcode, returns its raw value to the caller as the "result" extra with
 * RESULT_OK. It also logs a "scanqr" analytics event with the content and screen class, then
 * finishes the scanner activity.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synera.cards.client.QrScannerActivity;

public final class QrScanResultHandler extends Tracker<Barcode> {

    ScannerHost host;

    public QrScanResultHandler(@NonNull ScannerHost host) {
        this.host = host;
    }

    /**
     * Marker interface with no methods; onNewItem casts the host to QrScannerActivity, so any
     * other implementation throws ClassCastException.
     */
    public interface ScannerHost {}

    @Override
    public final void onNewItem(int id, Barcode obj) {
        Barcode barcode = (Barcode) obj;

        ScannerHost scannerHost = host;
        String content = barcode.rawValue;

        QrScannerActivity activity = (QrScannerActivity) scannerHost;

        Intent intent = new Intent();
        intent.putExtra("result", content);
        // The result is set before finish() so the calling activity receives it.
        activity.setResult(Activity.RESULT_OK, intent);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putString("screen_class", activity.getComponentName().getClassName());
        firebaseAnalytics.logEvent("scanqr", bundle);

        activity.finish();
    }
}
