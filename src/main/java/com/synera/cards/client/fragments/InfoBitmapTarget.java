/*
 * Glide target that takes a bitmap loaded at the requested x by y size and shows it as the left
 * drawable of the fragment's plastic name view.
 */
package com.synera.cards.client.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

final class InfoBitmapTarget extends SimpleTarget<Bitmap> {

	InformationFragment fragment;
	InfoBitmapTarget(InformationFragment ctx, int x, int y) {
		super(x, y);
		this.fragment = ctx;
	}
	@Override
	public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        // The fragment must still be attached when the load finishes, since its context supplies
        // the resources.
        BitmapDrawable infoDrawer = new BitmapDrawable(fragment.getContext().getResources(), resource);
        this.fragment.plasticNameView.setCompoundDrawablesWithIntrinsicBounds(infoDrawer, null, null, null);

	}

}
