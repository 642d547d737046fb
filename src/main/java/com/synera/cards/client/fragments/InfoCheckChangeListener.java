/*
 * Passes each change of a switch's checked state to the fragment's setNotified.
 */
package com.synera.cards.client.fragments;

import android.widget.CompoundButton;

final class InfoCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	
	InformationFragment fragment;
	InfoCheckChangeListener(InformationFragment ctx)
	{
		super();
		this.fragment = ctx;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.fragment.setNotified(isChecked);
	}

}
