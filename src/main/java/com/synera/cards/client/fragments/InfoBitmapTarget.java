package com.synera.cards.client.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import b0.h_2;

/**
 * Sets the loaded bitmap as the left drawable of the plastic name view. getContext() needs the
 * fragment to still be attached.
 */
final class InfoBitmapTarget extends h_2<Bitmap> {

	InformationFragment fragment;
	InfoBitmapTarget(InformationFragment ctx, int x, int y) {
		super(x, y);
		this.fragment = ctx;
	}
	@Override
	public void c(Bitmap resource, c0.a_2 transition) {
        BitmapDrawable infoDrawer = new BitmapDrawable(fragment.getContext().getResources(), resource);
        this.fragment.plasticNameView.setCompoundDrawablesWithIntrinsicBounds(infoDrawer, null, null, null);

	}

}
