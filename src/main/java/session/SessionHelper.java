package session;

import android.content.Context;

import com.facebook.AccessToken;

/**
 * The Facebook sign-in session of the welcome screen. refresh() asks for the current Facebook
 * access token to be renewed, so a later Facebook sign-in starts from a current session.
 */
public final class SessionHelper {
    private static SessionHelper instance;
    private final Context context;

    private SessionHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SessionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SessionHelper(context);
        }
        return instance;
    }

    public void refresh() {
        AccessToken.refreshCurrentAccessTokenAsync();
    }
}
