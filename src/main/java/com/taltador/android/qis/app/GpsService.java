/*
 * Keeps one process-wide location tracker: construction registers a listener with the enabled GPS
 * and network providers, and each fix is stored in mLocation and passed to an optional
 * GpsListener. getZipcode takes the last known location, falling back to the network provider, and
 * hands its coordinates to a geocoding service proxy with the caller's callback. stopGetLocation
 * drops the listener and unregisters, and startGetLocation registers again, so the two pair around
 * pauses.
 */
package com.taltador.android.qis.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.taltador.android.qis.service.GeocodingService;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class GpsService {

    /**
     * Zero minimum time and distance ask for every update a provider delivers, with no throttling.
     */
    private static final long UPDATE_TIME = 0;

    private static final float UPDATE_DISTANCE = 0;

    public static final String TAG = GpsService.class.getSimpleName();

    private static GpsService instance = null;

    private LocationManager locationManager;

    private String provider;

    private Location mLocation;

    private GpsListener gpsListener;

    /**
     * Proxy taken from the shared RESTfulClient when the instance is built; fetchZipcode is its
     * only user here.
     */
    GeocodingService geocodingService = RESTfulClient.getInstance().getClientProxy(GeocodingService.class);

    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Stored before notifying, so getLocation and hasLocation already see the new fix
            // inside the listener's callback.
            mLocation = location;
            Logger.i(TAG, "onLocationChanged:" + location.toString());
            if (gpsListener != null) {
                gpsListener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private GpsService() {
        // The system service is fetched through App.getCurrentActivity(), so the first init or
        // getInstance call depends on that returning an activity.
        locationManager = (LocationManager) App.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // getProviders(true) lists only providers enabled at this moment; one switched on
            // later is not covered until startGetLocation runs again.
            List<String> list = locationManager.getProviders(true);
            for (String p : list) {
                if (LocationManager.GPS_PROVIDER.equals(p) || LocationManager.NETWORK_PROVIDER.equals(p)) {
                    locationManager.requestLocationUpdates(p, UPDATE_TIME, UPDATE_DISTANCE, mLocationListener);
                }
            }
        }
        // Repeats the registration just done above, with the same listener.
        startGetLocation();
    }

    public static void init() {
        if (instance == null) {
            Logger.i(TAG, "Initial GpsService");
            instance = new GpsService();
        }
    }

    public static GpsService getInstance() {
        if (instance == null) {
            instance = new GpsService();
        }
        return instance;
    }

    public void getZipcode(AsyncCallback callback) {
        // No provider chosen yet: fall through to the network provider
        Location l = provider != null ? locationManager.getLastKnownLocation(provider) : null;
        // provider starts null and is only ever set to NETWORK_PROVIDER below, so after the first
        // fallback every call reads the network provider directly.
        if (l == null) {
            Logger.i(TAG, "Can't get location by Best Provider");
            Logger.i(TAG, "Try to Use NETWORK_PROVIDER");
            provider = LocationManager.NETWORK_PROVIDER;
            l = locationManager.getLastKnownLocation(provider);
            // With no cached fix at all the method returns without calling back, so callback never
            // fires in that case.
            if (l == null) {
                Logger.i(TAG, "Can't get location");
                return;
            }
        }
        fetchZipcode(l, callback);
    }

    /**
     * location must be non-null; only latitude and longitude go to the service, and the result
     * arrives through callback.
     */
    public void fetchZipcode(Location location, AsyncCallback callback) {
        geocodingService.getFromLocation(location.getLatitude(), location.getLongitude(), callback);
    }

    public void startGetLocation() {
        if (locationManager != null) {
            List<String> list = locationManager.getProviders(true);
            for (String p : list) {
                if (LocationManager.GPS_PROVIDER.equals(p) || LocationManager.NETWORK_PROVIDER.equals(p)) {
                    locationManager.requestLocationUpdates(p, UPDATE_TIME, UPDATE_DISTANCE, mLocationListener);
                }
            }
        }
    }

    public void stopGetLocation() {
        if (locationManager != null) {
            Logger.i(TAG, "stopGetLocation");
            // With gpsListener cleared, a later startGetLocation stores fixes again but notifies
            // no one until setGpsListener is called.
            gpsListener = null;
            locationManager.removeUpdates(mLocationListener);
        }
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    public void setGpsListener(GpsListener gpsListener) {
        this.gpsListener = gpsListener;
    }

    public boolean hasLocation() {
        return mLocation != null;
    }

    public interface GpsListener {

        public void onLocationChanged(Location location);
    }

}
