package com.synera.cards.client

import android.app.Activity
import android.widget.Toast
import app.util.ContextUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import util.LoadingDialog

/**
 * Retrofit callback with the booking screens' common handling. Status 200 goes to onSuccess.
 * Status 401 logs out, broadcasts LOGOUT and closes the activity. Other codes show statusMsg;
 * HTTP errors and empty bodies show the generic error. With hideLoading the activity's loading
 * dialog is hidden first.
 */
abstract class DefaultCallback<T : BaseModel>(private val activity: Activity, private val hideLoading: Boolean = true) : Callback<T> {

    abstract fun onSuccess(response: T)

    override fun onResponse(call: Call<T>, res: Response<T>) {
        if (hideLoading) {
            LoadingDialog.of(activity)?.hide()
        }
        val response = res.body()
        if (res.isSuccessful && response != null) {
            if (response.statusCode == 200) {
                onSuccess(response)
            } else if (response.statusCode == 401) {
                ContextUtils.logOutAndRestart()
                ContextUtils.sendAction(activity, "com.synera.cards.client.LOGOUT")
                activity.finish()
            } else {
                Toast.makeText(activity, response.statusMsg, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.global_err), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        if (hideLoading) {
            LoadingDialog.of(activity)?.hide()
        }
        Toast.makeText(activity, t.message, Toast.LENGTH_SHORT).show()
    }
}
