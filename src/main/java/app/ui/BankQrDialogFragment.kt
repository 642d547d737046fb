/*
 * Shows a payment QR code with account name, account id, total and an optional expiry in a dialog,
 * and can save a copy of that content to the gallery. Callers may set values before or after the
 * view exists: each setter writes through safe calls to view references that stay null until
 * onCreateView, and also stores the value in a field. onCreateView inflates two layouts, the
 * visible dialog and a separate save layout with matching ids, restores the fields from saved
 * state, then pushes every stored value into both. Saving goes through a storage permission check
 * whose result comes back in onRequestPermissionsResult.
 */
package app.ui

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.util.ContextUtils
import app.util.QrCodeGenerator
import com.synera.cards.client.R
import java.util.Locale
import android.text.TextUtils as StringUtils

class BankQrDialogFragment : DialogFragment() {
    /**
     * Set by show and cleared by onDismiss; it is kept in the saved state so isShowing stays
     * correct after recreation.
     */
    private var showing = false
    private var qrImage: ImageView? = null
    private var promptPayLogo: ImageView? = null
    private var progress: View? = null
    private var accountNameView: TextView? = null
    private var accountIdView: TextView? = null
    private var totalValueView: TextView? = null
    private var expireView: TextView? = null
    /**
     * The saved* views belong to saveLayout, which is not the view onCreateView returns; they
     * mirror the visible fields so the captured image matches what the dialog shows.
     */
    private var savedQrImage: ImageView? = null
    private var savedAccountName: TextView? = null
    private var savedAccountId: TextView? = null
    private var savedTotalValue: TextView? = null
    private var savedExpireView: TextView? = null
    private var accountName = ""
    /**
     * Zero means no expiry; both setExpire and onCreateView hide the expiry rows for it.
     */
    private var bankQrExpire: Long = 0
    private var accountId = ""
    private var qrData = ""
    private var totalValue = ""
    private var cardId = ""
    private var saveButton : Button? = null
    /**
     * Because these are lateinit, saveQrImage and onRequestPermissionsResult must not run before
     * onCreateView, or they throw UninitializedPropertyAccessException.
     */
    private lateinit var dialogView: View
    private lateinit var saveLayout: View

    /**
     * With the permission granted it captures at once. If the rationale should be shown, it only
     * offers a settings snackbar. Otherwise it requests the permission, and the capture happens
     * later in onRequestPermissionsResult under SAVE_QR_CODE.
     */
    fun saveQrImage() {
        if (context?.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ContextUtils.captureViewToGallery(context, dialogView, saveLayout, getString(R.string.savereceipt), cardId, getString(R.string.save_qr))
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ContextUtils.showSettingsSnackbar(
                    dialogView,
                    "For save image please enable storage permission",
                    context
                )
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    SAVE_QR_CODE
                )
            }
        }
    }
    fun isShowing(): Boolean{
        return showing
    }
    fun setAccountName(account: String) {
        accountNameView?.text = account
        savedAccountName?.text = account
        accountName = account
    }

    fun setAccountId(id: String) {
        accountIdView?.text = id
        savedAccountId?.text = id
        accountId = id
    }

    /**
     * The string is parsed with toLong, so a non-numeric value throws NumberFormatException. Null
     * or empty resets the field to 0 and hides both expiry rows. Any other value is passed to
     * formatDateTimeSeconds to build both expiry texts.
     */
    fun setExpire(e: String?) {
        if (e.isNullOrEmpty()) {
            bankQrExpire = 0
            expireView?.visibility = View.GONE
            savedExpireView?.visibility = View.GONE
        } else {
            bankQrExpire = e.toLong()
            expireView?.visibility = View.VISIBLE
            expireView?.text =
                getString(R.string.valid_until, ContextUtils.formatDateTimeSeconds(bankQrExpire, Locale.getDefault()))
            savedExpireView?.visibility = View.VISIBLE
            savedExpireView?.text =
                getString(R.string.valid_until, ContextUtils.formatDateTimeSeconds(bankQrExpire, Locale.getDefault()))
        }
    }

    fun setCardId(cardid : String){ cardId = cardid}
    /**
     * An empty string puts the dialog into a waiting state: QR and logo hidden, progress shown and
     * save disabled, so nothing can be captured until a QR exists. Otherwise the bitmap is
     * generated twice with the same size argument, once for each layout.
     */
    fun setQrData(qr: String) {
        if (StringUtils.isEmpty(qr)) {
            qrImage?.visibility = View.GONE
            promptPayLogo?.visibility = View.GONE
            progress?.visibility = View.VISIBLE
            saveButton?.isEnabled = false
        } else {
            qrImage?.setImageBitmap(QrCodeGenerator.generate(800, qr))
            savedQrImage?.setImageBitmap(QrCodeGenerator.generate(800, qr))
            qrImage?.visibility = View.VISIBLE
            promptPayLogo?.visibility = View.VISIBLE
            progress?.visibility = View.GONE
            saveButton?.isEnabled = true
        }

        qrData = qr
    }

    fun setTotalValue(value: String) {
        totalValue = value
        totalValueView?.text = value
        savedTotalValue?.text = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so fields set before a rotation are still
        // there when onCreateView runs again; onDestroyView also checks this flag.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window feature is asked for before the fragment's view becomes the dialog's content.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Both layouts are inflated without attaching to the container; saveLayout only serves as
        // the source for ContextUtils.captureViewToGallery.
        dialogView = inflater.inflate(R.layout.dialog_show_qrpayment, container, false)
        saveLayout = inflater.inflate(R.layout.save_qrpayment, container, false)
        qrImage = dialogView.findViewById(R.id.qr_image)
        promptPayLogo = dialogView.findViewById(R.id.qr_promptpay_logo)
        progress = dialogView.findViewById(R.id.qr_progress)
        accountNameView = dialogView.findViewById(R.id.bank_account_name)
        accountIdView = dialogView.findViewById(R.id.bank_account_id)
        totalValueView = dialogView.findViewById(R.id.total_value)
        expireView = dialogView.findViewById(R.id.bank_qr_expire)
        savedExpireView = saveLayout.findViewById(R.id.bank_qr_expire)
        savedQrImage = saveLayout.findViewById(R.id.qr_image)
        savedAccountName = saveLayout.findViewById(R.id.bank_account_name)
        savedAccountId = saveLayout.findViewById(R.id.bank_account_id)
        savedTotalValue = saveLayout.findViewById(R.id.total_value)
        saveButton = dialogView.findViewById(R.id.save_qr)
        saveButton?.setOnClickListener{ saveQrImage() }
        dialogView.findViewById<Button>(R.id.later).setOnClickListener {
            dismiss()
        }
        // Bundle values overwrite the fields, falling back to empty strings, 0 and false for
        // missing keys; after the process is recreated the fields start empty, so this is what
        // restores them.
        savedInstanceState?.apply {
            accountName = getString("AccountName", "")
            bankQrExpire = getLong("BankQrExpire", 0)
            accountId = getString("AccountId", "")
            qrData = getString("QR", "")
            totalValue = getString("TotalValue", "")
            showing = getBoolean("mIsShowing", false)
            cardId = getString("cardId","")
        }
        // Repeats the logic of setExpire and setQrData so the views match the stored state
        // whichever came first, the setters or view creation. Empty strings are skipped below,
        // which leaves the layout defaults in place.
        if (bankQrExpire == 0L) {
            expireView?.visibility = View.GONE
            savedExpireView?.visibility = View.GONE
        } else {
            expireView?.visibility = View.VISIBLE
            expireView?.text = getString(R.string.valid_until, ContextUtils.formatDateTimeSeconds(bankQrExpire, Locale.getDefault()))
            savedExpireView?.visibility = View.VISIBLE
            savedExpireView?.text = getString(R.string.valid_until, ContextUtils.formatDateTimeSeconds(bankQrExpire, Locale.getDefault()))
        }
        if (accountName.isNotEmpty()) {
            accountNameView?.text = accountName
            savedAccountName?.text = accountName
        }
        if (accountId.isNotEmpty()) {
            accountIdView?.text = accountId
            savedAccountId?.text = accountId
        }
        if (qrData.isNotEmpty()) {
            qrImage?.setImageBitmap(QrCodeGenerator.generate(800, qrData))
            promptPayLogo?.visibility = View.VISIBLE
            progress?.visibility = View.GONE
            saveButton?.isEnabled = true
            savedQrImage?.setImageBitmap(QrCodeGenerator.generate(800, qrData))
        } else {
            promptPayLogo?.visibility = View.GONE
            progress?.visibility = View.VISIBLE
            saveButton?.isEnabled = false
        }
        if (totalValue.isNotEmpty()) {
            totalValueView?.text = totalValue
            savedTotalValue?.text = totalValue
        }
        return dialogView
    }

    override fun onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        val dialog = dialog
        if (dialog != null && retainInstance) {
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * Clearing showing here covers every way the dialog can close, including the Later button.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        showing = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            SAVE_QR_CODE -> {
                // An empty grantResults means the request was interrupted, and it is treated like
                // a denial, which shows a toast rather than the snackbar.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ContextUtils.captureViewToGallery(context, null, saveLayout, getString(R.string.savereceipt), cardId, getString(R.string.save_qr))
                } else {
                    ContextUtils.showCustomToast(context,"For save image please enable storage permission")
                }
            }
        }
    }

    /**
     * Writes the same keys onCreateView reads; a key renamed in only one place silently restores
     * the default instead.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("AccountName", accountName)
        outState.putString("cardId", cardId)
        outState.putLong("BankQrExpire", bankQrExpire)
        outState.putString("AccountId", accountId)
        outState.putString("QR", qrData)
        outState.putString("TotalValue", totalValue)
        outState.putBoolean("mIsShowing", showing)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent);
        setStyle(STYLE_NORMAL, 0)
    }

    /**
     * showing is set only after super.show returns, so it stays false if show throws.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        showing = true
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult; it only needs to differ from other request codes
         * this fragment uses.
         */
        private const val SAVE_QR_CODE = 1247
    }
}
