package app.util;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeHandlerFactory implements j3.d.b<Barcode> {
    private QrScanResultHandler.ScannerHost host;

    public BarcodeHandlerFactory(@NonNull QrScanResultHandler.ScannerHost host) {
        this.host = host;
    }

    @Override
    public final QrScanResultHandler a(Object obj) {
        Barcode barcode = (Barcode) obj;
        return new QrScanResultHandler(host);
    }
}
