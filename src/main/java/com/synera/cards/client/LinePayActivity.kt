/*
 * Runs a LINE Pay checkout for one order through the shared OrderNGViewmodel. On first creation
 * the activity places the order for the extra order id, and it observes the view model's LINE
 * response with LinePayResponseObserver. startLinePay checks that the LINE app is installed at or
 * above minLineAppVersion before openLinePayUrl starts either LineSandboxActivity for http URLs or
 * an ACTION_VIEW intent, both under requestCode. onActivityResult hands a returned url to
 * checkLinePayResult. The authorize result observed in onCreate goes to handleAuthorizeResult,
 * which either opens the order history and finishes, or shows an error dialog.
 */
package com.synera.cards.client

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.synera.cards.client.models.OrderNGViewmodel
import app.listeners.LinePayCancelListener
import app.listeners.LinePayIdClickListener
import app.listeners.LinePayResponseObserver
import app.util.ContextUtils

class LinePayActivity : BaseAppActivity() {

    /**
     * This is a shared instance; observing it with this activity as the owner ties each observer
     * to this activity's lifecycle.
     */
    private var viewModel = OrderNGViewmodel.instance
    private val minLineAppVersion = 230
    /**
     * Matched in onActivityResult; both launch paths in openLinePayUrl use this code.
     */
    private val requestCode: Int = 3123
    private var orderId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_pay)
        orderId = intent.getStringExtra("ARG_ORDERID") ?: ""

        viewModel.getLineResponse().observe(this, LinePayResponseObserver(this@LinePayActivity, 0))
        viewModel.getResultAuthorize().observe(this, Observer {
            handleAuthorizeResult(this@LinePayActivity, it)
        })
        // Skipped on recreation so that the order is not placed again, while the observers above
        // still reattach.
        if (savedInstanceState == null) {
            viewModel.placeOrderLine(this, viewModel.getAddress(), orderId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The progress view is hidden for every returned result, including results for other
        // request codes.
        findViewById<ConstraintLayout>(R.id.progress).visibility = View.GONE
        if(requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val url = data?.getStringExtra("url")
                url?.let {
                    Log.d("mymy url:", url)
                    viewModel.checkLinePayResult(this@LinePayActivity, url)
                }
            } else { // canceled
                // Any result code other than RESULT_OK shows this dialog with
                // LinePayCancelListener.
                ContextUtils.showDialog("not success", this@LinePayActivity,
                    LinePayCancelListener(this@LinePayActivity)
                )
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun startLinePay(url: String) {
        var version = 0;
        try {
            // versionCode is compared as a plain integer, so 229 leads to the install dialog while
            // 230 or higher opens the url; a missing package throws NameNotFoundException, which
            // also leads to the install dialog.
            version = this.getPackageManager()
                .getPackageInfo("jp.naver.line.android", 0)
                .versionCode

            if(minLineAppVersion <= version) {
                openLinePayUrl(url)
            }else{
                showInstallDialog()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            showInstallDialog()
        }
    }

    fun showInstallDialog() {
        AlertDialog.Builder(this)
            .setTitle("LINE Pay")
            .setMessage(this.getString(R.string.linepay_confirm))
            .setCancelable(false)
            .setPositiveButton(this.getString(R.string.linepay_install), object:DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // Goes through openLinePayUrl, so this non-http store URL is opened with
                    // ACTION_VIEW under requestCode.
                    openLinePayUrl("market://details?id=jp.naver.line.android")
                }
            })
            .setNegativeButton(this.getString(R.string.linepay_cancel),
                DismissClickListener()
            )
            .show()
    }

    fun openLinePayUrl(url: String) {
        // Any URL starting with http, including https, goes to LineSandboxActivity in the
        // "extra.url" extra.
        if(url.startsWith("http")) {
            val intent = Intent(this, LineSandboxActivity::class.java)
            intent.putExtra("extra.url", url)
            startActivityForResult(intent, requestCode)
        }else{
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivityForResult(intent, requestCode, null)
        }
    }

    fun openOrderHistory(orderid: String){
        var intent = Intent(this, OrderHistoryActivity::class.java)
        var bundle = Bundle();
        bundle.putString("arg_cardid", viewModel.getCardID());
        bundle.putString("arg_orderid", orderid);
        bundle.putBoolean("arg_showdialog", true);
        // updateCart runs before leaving, and the RESULT_OK set below is the result this activity
        // returns to whatever started it.
        viewModel.updateCart()
        intent.putExtras(bundle)
        startActivity(intent)
        this.setResult(Activity.RESULT_OK);
        finish();
    }

    class DismissClickListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    companion object {
        fun handleAuthorizeResult(activity:LinePayActivity, result:Bundle?){
            result?.let {
                val urlString = it.getString("url")
                val status = it.getBoolean("status")
                val uri = Uri.parse(urlString)

                // order_id is read from the query of the returned url; when status is true but the
                // parameter is absent, nothing opens, yet the authorize result is still reset.
                var orderId: String? = uri.getQueryParameter("order_id")
                if (status) {
                    orderId?.let {
                        activity.openOrderHistory(it)
                    }
                } else {
                    ContextUtils.showDialog(activity.getString(R.string.msg_payment_error),
                        activity,
                        LinePayIdClickListener(orderId, activity)
                    )
                }
                // Runs for both outcomes once a bundle has arrived; a null result skips
                // everything, including this reset.
                activity.viewModel.resetAuthorize()
            }
        }
    }
}
