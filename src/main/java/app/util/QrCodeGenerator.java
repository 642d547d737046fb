package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.synera.cards.client.R;

/**
 * QR images of the codes the app shows, and the user data of the signed-in account that goes into
 * them (the account's "uid", which is also the member and referrer number).
 */
public final class QrCodeGenerator {

    private QrCodeGenerator() {
    }

    /**
     * A square QR code of text, size pixels wide, black on white; null if the text cannot be
     * encoded.
     */
    public static Bitmap generate(int size, String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap createQrBitmap(int size, String text) {
        return generate(size, text);
    }

    public static Bitmap encodeToBitmap(int size, String text) {
        return generate(size, text);
    }

    /**
     * The "uid" user data of each account of the app's type, in AccountManager order (the app
     * keeps one account). An entry is null while the uid is not known yet.
     */
    public static String[] getUserIds(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
        String[] uids = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            uids[i] = accountManager.getUserData(accounts[i], "uid");
        }
        return uids;
    }

    public static String[] getUserCodes(Context context) {
        return getUserIds(context);
    }

    public static String[] getUserData(Context context) {
        return getUserIds(context);
    }

    public static String[] getAccountInfo(Context context) {
        return getUserIds(context);
    }

    public static String[] getAccountIds(Context context) {
        return getUserIds(context);
    }

    public static String[] getStoredData(Context context) {
        return getUserIds(context);
    }

    public static String[] getReferers(Context context) {
        return getUserIds(context);
    }

    public static String[] getDeviceInfo(Context context) {
        return getUserIds(context);
    }
}
