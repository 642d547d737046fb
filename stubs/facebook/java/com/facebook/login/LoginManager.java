/*
 * Stand-in for the Facebook SDK (not available here): a sign-in service that signs in only an
 * identity a run or test hands to LoginManager.setPendingIdentity; without one the sign-in is
 * cancelled. It makes no network calls.
 */
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken pendingToken;
    private String pendingEmail;
    private AccessToken currentToken;
    private String currentEmail;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The identity the next sign-in signs in (a run or test hands it here); email may be null.
     * Used once.
     */
    public synchronized void setPendingIdentity(AccessToken token, String email) {
        pendingToken = token;
        pendingEmail = email;
    }

    /** Signs out the signed-in identity. */
    public synchronized void logOut() {
        currentToken = null;
        currentEmail = null;
        AccessToken.setCurrentAccessToken(null);
    }

    /** Signs in the pending identity and reports it, or reports a cancelled sign-in when none waits. */
    public void logIn(FacebookCallback<LoginResult> callback) {
        AccessToken token;
        synchronized (this) {
            token = pendingToken;
            if (token != null) {
                currentToken = token;
                currentEmail = pendingEmail;
                AccessToken.setCurrentAccessToken(token);
                pendingToken = null;
                pendingEmail = null;
            }
        }
        if (callback == null) {
            return;
        }
        if (token != null) {
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onCancel();
        }
    }

    /** The email of the signed-in identity holding this token, or null. */
    public synchronized String emailOf(AccessToken token) {
        return token != null && token == currentToken ? currentEmail : null;
    }
}
