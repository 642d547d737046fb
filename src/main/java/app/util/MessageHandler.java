/*
 * Handler that ignores every message it receives.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
    MessageHandler() {}

    @Override
    public final void handleMessage(Message message) {
    }
}
