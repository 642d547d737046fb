/*
 * LiveData observer that only logs each network state under the "network result" tag; state must
 * be non-null.
 */
package app.ui;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.synera.cards.client.models.NetworkState;

public final class NetworkStateObserver implements Observer<NetworkState> {
    @Override
    public final void onChanged(NetworkState state) {
        Log.d("network result", state.toString());
    }
}
