/*
 * Thread that prepares a Looper, asks CookieManager to remove all cookies, then runs the looper so
 * callbacks can reach it.
 */
package app.util;

import android.os.Looper;
import android.webkit.CookieManager;

final class CookieClearer extends Thread{
    @Override
    public final void run() {
        Looper.prepare();
        CookieManager.getInstance().removeAllCookies(new CookieCallback());
        MessageHandler messageHandler = new MessageHandler();
        Looper.loop();
    }
}
