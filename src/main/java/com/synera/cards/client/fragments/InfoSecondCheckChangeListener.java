/*
 * Passes each checked-state change to the fragment's setHidden, giving it the new state.
 */
package com.synera.cards.client.fragments;

import android.widget.CompoundButton;

final class InfoSecondCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	InformationFragment fragment;
	InfoSecondCheckChangeListener(InformationFragment ctx)
	{
		super();
		this.fragment = ctx;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.fragment.setHidden(isChecked);
	}

}
