/*
 * Click handler that toggles the fragment's hide time through a static helper.
 */
package com.synera.cards.client.fragments;

import android.view.View;

final class InfoThirdClickListener implements View.OnClickListener {
	InformationFragment fragment;
	InfoThirdClickListener(InformationFragment ctx)
	{
		super();
		this.fragment = ctx;

	}
	@Override
	public void onClick(View v) {
		InformationFragment.toggleHideTime(fragment);
	}

}
