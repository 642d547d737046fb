/*
 * Debug screen that shows the current API settings for editing. onCreate binds every input,
 * switch, button and layout to a field, then fills the home, base and login URL inputs from
 * ApiConfig and the shop switch and shop id from ContextUtils. The mock switch is wired to
 * DebugViewToggleListener, and the apply button to ActionClickListener with this activity and 1.
 * Anything that reads the edited values back does so in those listeners, through these public
 * lateinit fields.
 */
package com.synera.cards.client

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.google.android.material.textfield.TextInputLayout
import com.synera.cards.client.view.AccountAuthenticatorActivity
import app.config.ApiConfig
import app.listeners.ActionClickListener
import app.listeners.DebugViewToggleListener
import app.util.ContextUtils

class DebugActivity : AccountAuthenticatorActivity() {
    /**
     * These are public lateinit fields assigned only in onCreate; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var url: EditText
    lateinit var loginurl: EditText
    lateinit var isshop: Switch
    lateinit var ismock: Switch
    lateinit var apply: Button
    lateinit var shopid: EditText
    lateinit var context: Context
    lateinit var uuidInput: EditText
    lateinit var tokenInput: EditText
    lateinit var uidInput: EditText
    lateinit var usernameInput: EditText
    lateinit var uuidLayout: TextInputLayout
    lateinit var tokenLayout: TextInputLayout
    lateinit var uidLayout: TextInputLayout
    lateinit var usernameLayout: TextInputLayout
    lateinit var homeurl: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        url = findViewById<View>(R.id.baseurl) as EditText
        loginurl = findViewById<View>(R.id.baseloginurl) as EditText
        shopid = findViewById<View>(R.id.shopid) as EditText
        isshop = findViewById<View>(R.id.switch1) as Switch
        apply = findViewById<View>(R.id.button2) as Button
        ismock = findViewById<View>(R.id.switch2) as Switch
        uuidInput = findViewById<View>(R.id.uuid) as EditText
        uuidLayout = findViewById<View>(R.id.uuid_view) as TextInputLayout
        tokenInput = findViewById<View>(R.id.token) as EditText
        tokenLayout = findViewById<View>(R.id.token_view) as TextInputLayout
        uidInput = findViewById<View>(R.id.uid) as EditText
        uidLayout = findViewById<View>(R.id.uid_view) as TextInputLayout
        usernameInput = findViewById<View>(R.id.username) as EditText
        homeurl = findViewById<View>(R.id.basehomeurl) as EditText
        usernameLayout = findViewById<View>(R.id.username_view) as TextInputLayout
        // Every view field is bound before this listener is attached; only context is assigned
        // afterwards, on the next line.
        ismock.setOnCheckedChangeListener(DebugViewToggleListener(this@DebugActivity))
        context = this

        homeurl.setText(ApiConfig.homeUrl)
        url.setText(ApiConfig.baseUrl)
        loginurl.setText(ApiConfig.loginUrl)
        // Shop mode and shop id come from ContextUtils, while the three URLs come from ApiConfig.
        isshop.isChecked = ContextUtils.isShopDebug(this)
        shopid.setText(ContextUtils.getAppId(this))
        apply.setOnClickListener(
            ActionClickListener(
                this, 1
            )
        )
    }
}
