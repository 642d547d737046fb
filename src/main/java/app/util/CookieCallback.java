/*
 * Takes the Boolean result of the cookie removal, casts it and discards it.
 */
package app.util;

import android.webkit.ValueCallback;

final class CookieCallback implements ValueCallback {

    CookieCallback() {}

    @Override
    public final void onReceiveValue(Object obj) {
        Boolean bool;
        bool = (Boolean) obj;
    }
}
