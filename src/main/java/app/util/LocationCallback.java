/*
 * Receives Google Play services connection and location callbacks and forwards fixes to a
 * LocationTracker. setClient must supply the GoogleApiClient before it connects, since onConnected
 * reads it. In state 0, the default and the one resetState restores, a connection yields a single
 * last-known location, forwarded only when LocationTracker.isBetterLocation prefers it over the
 * one kept here. In state 1 the connection instead starts continuous updates, each passed on
 * through onLocationChanged.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.InvocationTargetException;

public final class LocationCallback implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    private LocationTracker listener;
    private Context context;
    /**
     * Last fix forwarded by the one-shot path; clearLocation empties it, so the next fix is
     * compared with null.
     */
    private Location lastLocation;
    private GoogleApiClient apiClient;
    /**
     * 0 selects the one-shot last location, 1 continuous updates; any other value makes
     * onConnected do nothing.
     */
    private short connectionState = 0;

    public LocationCallback(LocationTracker locationTracker, Context context) {
        this.listener = locationTracker;
        this.context = context;
    }

    public final void clearLocation() {
        this.lastLocation = null;
    }

    public final void setClient(GoogleApiClient client) {
        this.apiClient = client;
    }

    public final void resetState() {
        this.connectionState = 0;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        if (this.connectionState == 0) {
            // Either fine or coarse permission suffices; with neither, the method returns without
            // reading a location or disconnecting.
            if ((ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                FusedLocationProviderApi fusedLocProviderApi = LocationServices.FusedLocationApi;
                GoogleApiClient googleApiClient = this.apiClient;
                fusedLocProviderApi.getClass();
                Location location = null;
                Context clientContext = googleApiClient.getContext();
                String attributionTag = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && clientContext != null) {
                    try {
                        attributionTag = (String) Context.class.getMethod("getAttributionTag").invoke(clientContext);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    }
                }
                // Any exception from getLastLocation is swallowed and handled like a missing
                // location.
                try {
                    location = fusedLocProviderApi.getLastLocation(googleApiClient);
                } catch (Exception e) {
                }
                if (location != null) {
                    Log.e("", "Google play location! " + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy());
                    if (LocationTracker.isBetterLocation(location, this.lastLocation)) {
                        this.lastLocation = location;
                        this.listener.onLocationChanged(location);
                    }
                } else {
                    Log.e("", "Google play location not available!");
                    this.listener.getClass();
                }
                // Disconnects whether or not a location was found, ending the one-shot request.
                this.apiClient.disconnect();
                return;
            }
            return;
        } else if (this.connectionState == 1) {
            FusedLocationProviderApi fusedLocationProvider = LocationServices.FusedLocationApi;
            GoogleApiClient googleApiClient = this.apiClient;
            // LocationRequest.create() uses the library's default interval and priority; the
            // client stays connected to keep receiving updates.
            fusedLocationProvider.requestLocationUpdates(googleApiClient, LocationRequest.create(), this);
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("location service", "Connection failed");
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        Log.e("location service", "Susspend");
    }

    /**
     * Updates from state 1 are forwarded unfiltered and do not change lastLocation.
     */
    @Override
    public final void onLocationChanged(Location location) {
        Log.e("", "Google play update location!");
        this.listener.onLocationChanged(location);
    }
}
