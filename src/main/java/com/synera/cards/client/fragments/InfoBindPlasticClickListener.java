/*
 * Opens BindPlasticActivity for the fragment's card when tapped, but only if no plastic code is
 * stored yet.
 */
package com.synera.cards.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.synera.cards.client.BindPlasticActivity;

final class InfoBindPlasticClickListener implements View.OnClickListener {
	
	InformationFragment fragment;
	InfoBindPlasticClickListener(InformationFragment ctx)
	{
		super();
		this.fragment = ctx;
	}
	@Override
	public void onClick(View v) {
		String plasticCode = fragment.loadPlasticCode();
        // A stored code counts as missing when it is null, empty or the literal text "null"; with
        // a real code the click does nothing.
        if (plasticCode == null || plasticCode.isEmpty() || plasticCode.contentEquals("null") ) {
            Intent intent = new Intent(fragment.getActivity(), BindPlasticActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("card_id", fragment.cardId);
            intent.putExtras(bundle);
            // The result comes back to the fragment under request code 2011, which its result
            // handling has to match.
            fragment.startActivityForResult(intent, 2011);
        }
	}

}
