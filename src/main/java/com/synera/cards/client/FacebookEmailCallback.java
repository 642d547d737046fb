/*
 * Finishes a Facebook Graph request on the welcome screen by reading the email into the activity.
 * If a Facebook user id is known, it then starts a Facebook login task with the token, user id and
 * app id. Otherwise it shows an alert and logs out of Facebook. The email is reset to null first,
 * so a failed lookup leaves it null rather than holding an earlier value.
 */
package com.synera.cards.client;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;

import app.task.FacebookLoginTask;
import app.util.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookEmailCallback implements GraphRequest.GraphJSONObjectCallback {
    final WelcomeActivity.LoginCallback callback;

    FacebookEmailCallback(WelcomeActivity.LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
        callback.activity.facebookEmail = null;
        WelcomeActivity activity = callback.activity;
        try {
            // The callback's own object is read first. When it is null the response's JSON object
            // is used, and when both are missing the email stays null.
            if (jsonObject == null) {
                if (!(graphResponse == null || graphResponse.getJSONObject() == null)) {
                    JSONObject response = graphResponse.getJSONObject();
                    activity.facebookEmail = response.getString("email");
                }
            } else {
                activity.facebookEmail = jsonObject.getString("email");
            }
        } catch (JSONException e) {
            // A missing email key throws JSONException, which is printed and does not stop the
            // login from going on.
            e.printStackTrace();
        }
        if (activity.facebookUserId != null) {
            Bundle bundle = new Bundle();
            bundle.putString("access_token", activity.facebookToken);
            bundle.putString("userid", activity.facebookUserId);
            if (activity.appId != null) {
                bundle.putString("appid", activity.appId);
            } else {
                bundle.putString("appid", activity.getApplicationContext().getString(R.string.app_id));
            }
            FacebookLoginTask facebookLoginTask = new FacebookLoginTask(activity.context, activity.context);
            // The task fragment is created on demand. If it is still null afterwards, the login
            // task is not started and nothing is reported.
            if (activity.taskFragment == null) {
                activity.ensureTaskFragment();
            }
            if (activity.taskFragment != null) {
                activity.taskFragment.startTask(bundle, facebookLoginTask);
                return;
            }
            return;
        }
        ContextUtils.showAlert(activity.hostActivity, "Cannot retrieve Facebook UID");
        LoginManager.getInstance().logOut();
    }
}
