/*
 * Supplies full-screen image pages to a ViewPager in one of two modes. Without an image URL there
 * is one ImageFullFragment per cursor row, keyed by that row's _id; with a URL there is a single
 * page for that URL. Both modes put the card id into the fragment arguments.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.ImageFullFragment;

public final class CardImagePagerAdapter extends FragmentPagerAdapter {
	String cardId = null;
	String imageUrl;
	Cursor cursor;
	public CardImagePagerAdapter(FragmentManager fm, Context context, Cursor c, String imgUrl, String cardId) {
		super(fm);
		this.imageUrl = imgUrl;				
		context.getContentResolver();
		this.cardId = cardId;
		cursor = c;
	}
	
	@Override
	public int getCount() {
		if (imageUrl == null) {
			return cursor.getCount();
		} else {
			return 1;
		}
		
	}

	@Override
	public Fragment getItem(int position) {
		Bundle bundle;
		ImageFullFragment fragment;
		if (imageUrl == null) {
			// Moves the shared cursor to this page's row before reading _id, so every page
			// creation leaves the cursor at a different row.
			cursor.moveToPosition(position);
			int pos = cursor.getInt(cursor.getColumnIndex("_id"));
			fragment = new ImageFullFragment();
			bundle = new Bundle();
			bundle.putInt("positon", pos);
			bundle.putString("card_id", cardId);
			fragment.setArguments(bundle);
			// The _id goes both into the arguments and straight onto the fragment's position
			// field.
			fragment.position = pos;
		} else {
			fragment = new ImageFullFragment();
			bundle = new Bundle();
			bundle.putString("image_url", imageUrl);
			bundle.putString("card_id", cardId);
			fragment.setArguments(bundle);
		}
		
		return fragment;
	}

}
