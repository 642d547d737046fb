/*
 * Supplies the barcode MultiProcessor with a new QrScanResultHandler for each detected barcode,
 * and every handler shares the scanner host given to the constructor.
 */
package app.util;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeHandlerFactory implements MultiProcessor.Factory<Barcode> {
    private QrScanResultHandler.ScannerHost host;

    public BarcodeHandlerFactory(@NonNull QrScanResultHandler.ScannerHost host) {
        this.host = host;
    }

    @Override
    public final QrScanResultHandler create(Barcode obj) {
        Barcode barcode = (Barcode) obj;
        return new QrScanResultHandler(host);
    }
}
