/*
 * Performs a one-shot location lookup through a lazily created singleton. Callers run init with a
 * Context to pick a provider, set a GpsListener, then call startGetLocation. The first fix is
 * forwarded to the listener, and updates are removed right after. Without init, provider stays
 * null and startGetLocation does nothing.
 */
package com.taltador.android.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.taltador.utils.StringTools;

public class GpsService {
	public static final String TAG = GpsService.class.getSimpleName();
	
	public interface GpsListener{
		public void onLocationChanged(Location location);
	}
	
	private static GpsService instance = null;
	public void init(Context context){
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		// enabledOnly is false, so the chosen provider may be switched off. Both an empty result
		// and a disabled provider fall back to the network provider.
		provider = locationManager.getBestProvider(criteria, false);
		Log.i(TAG, "Use Provider:"+provider);
		if(StringTools.isEmpty(provider)){
			Log.i(TAG, "Use NETWORK_PROVIDER");
			provider = LocationManager.NETWORK_PROVIDER;
		}else{
			if(!locationManager.isProviderEnabled(provider)){
				Log.i(TAG, "Use NETWORK_PROVIDER");
				provider = LocationManager.NETWORK_PROVIDER;
			}
		}
	}
	public static GpsService getInstance(){
		if(instance==null){
			Log.i(TAG, "Initial GpsService");
			instance = new GpsService();
		}
		return instance;
	}
	
	private LocationManager locationManager;
	private String provider;
	
	public void startGetLocation(){
		if(provider!=null){
			Log.i(TAG, "startGetLocation");
			// Asks for updates at most every 1000 ms with no minimum distance, though the listener
			// unregisters after the first fix.
			locationManager.requestLocationUpdates(provider, 1000, 0, mLocationListener);
		}
	}
	public void stopGetLocation(){
		// locationManager is null until init runs, so stopping before init does nothing.
		if(locationManager!=null){
			Log.i(TAG, "stopGetLocation");
			locationManager.removeUpdates(mLocationListener);
			
		}
	}
	
	private GpsListener gpsListener;
	public void setGpsListener(GpsListener gpsListener){
		this.gpsListener = gpsListener;
	}
	
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			Log.i(TAG,"onLocationChanged:"+location.toString());
			if(gpsListener!=null){
				gpsListener.onLocationChanged(location);
			}
			
			// Unregistering here means each startGetLocation delivers at most one location, so a
			// fresh fix needs another start.
			stopGetLocation();
		}
	};
	

	private GpsService(){
		
	}

}
