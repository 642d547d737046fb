/*
 * Stand-in for the Facebook SDK (not available here): a sign-in service that signs in only an
 * identity a run or test hands to LoginManager.setPendingIdentity; without one the sign-in is
 * cancelled. It makes no network calls.
 */
package com.facebook;

/** The token of a signed-in identity. */
public final class AccessToken {
    private final String token;
    private final String applicationId;
    private final String userId;
    private final long issuedAt = System.currentTimeMillis();

    private static AccessToken current;

    public AccessToken(String accessToken, String applicationId, String userID) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userID;
    }

    /** Set by LoginManager when an identity signs in or out. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** Re-issues the signed-in identity's token (same token, new issue time); nothing if none. */
    public static synchronized void refreshCurrentAccessTokenAsync() {
        if (current != null) {
            current = new AccessToken(current.token, current.applicationId, current.userId);
        }
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }
}
