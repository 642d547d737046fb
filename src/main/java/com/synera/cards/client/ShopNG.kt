/*
 * Activity that shows the shoplist layout for one card id and keeps that id across recreation
 * under the key cardid_arg. On create the id comes from saved state when present, otherwise from
 * the launching intent's extra; both onSaveInstanceState overloads write it back.
 */
package com.synera.cards.client

import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.synera.cards.client.view.ToolAppActivity

class ShopNG : ToolAppActivity() {

    private var cardId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shoplist)


        if (savedInstanceState != null)
            cardId = savedInstanceState.getString("cardid_arg")
        else
            cardId = intent.getStringExtra("cardid_arg")

        // Shows the Up arrow in the action bar when one exists.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val viewPager = findViewById<View>(R.id.shop_tab) as ViewPager
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putString("cardid_arg", cardId)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("cardid_arg", cardId)
        super.onSaveInstanceState(outState)
    }
}
