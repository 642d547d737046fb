/*
 * Stand-in for the Facebook SDK (not available here): a sign-in service that signs in only an
 * identity a run or test hands to LoginManager.setPendingIdentity; without one the sign-in is
 * cancelled. It makes no network calls.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
