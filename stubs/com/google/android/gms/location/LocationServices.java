// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: its
// settings check answers from the device's LocationManager: SUCCESS when the GPS or the network
// provider is enabled, RESOLUTION_REQUIRED otherwise.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client, LocationSettingsRequest request) {
            return new PendingResult<>(new Callable<LocationSettingsResult>() {
                @Override
                public LocationSettingsResult call() {
                    LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
                    boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    // This check never answers SETTINGS_CHANGE_UNAVAILABLE, which the real check
                    // returns when the settings cannot be fixed.
                    return new LocationSettingsResult(new Status(enabled
                            ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
                }
            });
        }
    };

    private LocationServices() {
    }
}
