package app.util;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Gets the device position through Google Play services (fused location) for a screen. Each
 * requestLocation connects an API client; {@link app.util.LocationCallback} reads the last known
 * position once and hands it back here. The position is kept in the default preferences "lat" and
 * "lon" (read by ContextUtils.getLatitude/getLongitude, 999 meaning none) and passed to the
 * screen's {@link LocationCallback}.
 */
public class LocationTracker {

    /** What a screen gets when a position is known. */
    public interface LocationCallback {
        void onLocation(double latitude, double longitude);
    }

    /** Two minutes: a fix older than the current one by more than this is never better. */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    private final Context context;
    private final LocationCallback callback;
    private final app.util.LocationCallback clientCallback;
    private GoogleApiClient apiClient;
    private boolean tracking = false;

    public LocationTracker(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        this.clientCallback = new app.util.LocationCallback(this, context);
    }

    /**
     * Asks for the current position (the API-client callback reads it only with a location
     * permission granted).
     */
    public void requestLocation() {
        tracking = true;
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            return;
        }
        clientCallback.resetState();
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(clientCallback)
                .addOnConnectionFailedListener(clientCallback)
                .build();
        clientCallback.setClient(apiClient);
        apiClient.connect();
    }

    /** Stops delivering positions to the screen and closes the API client. */
    public void stopTracking() {
        tracking = false;
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
        clientCallback.clearLocation();
    }

    /** Called by the API-client callback with a new position. */
    void onLocationChanged(Location location) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("lat", Double.doubleToLongBits(location.getLatitude()))
                .putLong("lon", Double.doubleToLongBits(location.getLongitude()))
                .apply();
        if (tracking && callback != null) {
            callback.onLocation(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Whether location should replace current: any fix beats none; a fix much newer wins and one
     * much older loses; otherwise the more accurate wins, and a newer one of equal or slightly
     * worse accuracy from the same provider wins too.
     */
    public static boolean isBetterLocation(Location location, Location current) {
        if (location == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        }
        if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;
        int accuracyDelta = (int) (location.getAccuracy() - current.getAccuracy());
        if (accuracyDelta < 0) {
            return true;
        }
        if (isNewer && accuracyDelta == 0) {
            return true;
        }
        boolean sameProvider = location.getProvider() == null
                ? current.getProvider() == null
                : location.getProvider().equals(current.getProvider());
        return isNewer && accuracyDelta <= 200 && sameProvider;
    }
}
