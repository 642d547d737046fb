package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the parcel tracking page of an order. The URL travels in the clicked view's tag, set by
 * OrderDetailFragment together with this listener.
 */
final class TrackingClickListener implements View.OnClickListener {
    final OrderDetailFragment fragment;

    TrackingClickListener(OrderDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Object url = v.getTag();
        if (url == null || fragment.getContext() == null) return;
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
