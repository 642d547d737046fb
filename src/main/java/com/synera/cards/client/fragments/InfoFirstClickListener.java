/*
 * Click handler that opens the fragment's referrer dialog through a static helper.
 */
package com.synera.cards.client.fragments;

import android.view.View;

final class InfoFirstClickListener implements View.OnClickListener {
	
	InformationFragment fragment;
	InfoFirstClickListener(InformationFragment ctx)
	{
		super();
		this.fragment = ctx;
	}
	
	@Override
	public void onClick(View v) {
		InformationFragment.showReferrerDialog(fragment);
	}

}
