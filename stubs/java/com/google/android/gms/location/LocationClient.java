/*
 * Stand-in for Google Play services' LocationClient, which no registry serves: it connects at
 * once and hands on the fixes of Android's own LocationManager (GPS provider) to each listener
 * until that listener is removed.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	private Context context;
	private GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected = false;
	private Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<LocationListener, android.location.LocationListener>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		// onConnected runs before connect returns, whereas Play services calls it later,
		// asynchronously, once connected.
		callbacks.onConnected(null);
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		removeLocationUpdates(listener);
		forwarders.put(listener, forwarder);
		// Only the interval reaches Android: priority and fastest interval are ignored, and no
		// connection check is made, whereas Play services throws when not connected.
		getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, forwarder, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			getLocationManager().removeUpdates(forwarder);
		}
	}

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
