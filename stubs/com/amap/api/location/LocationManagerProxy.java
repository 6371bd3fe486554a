/*
 * Stand-in for the AMap location SDK's LocationManagerProxy, whose server can't be reached here:
 * it hands on to Android's own LocationManager, "lbs" being Android's network provider, and
 * passes each fix that Android reports to the listener as an AMapLocation with error code 0.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private static final Map<AMapLocationListener, LocationListener> requests = new HashMap<AMapLocationListener, LocationListener>();
	private static boolean gpsEnable = true;
	private final LocationManager manager;

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location, 0));
			}
		};
		requests.put(listener, forward);
		manager.requestLocationUpdates(androidProvider(provider), minTime, minDistance, forward);
		if (gpsEnable) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, forward);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = requests.remove(listener);
		if (forward != null) {
			manager.removeUpdates(forward);
		}
	}

	public AMapLocation getLastKnownLocation(String provider) {
		Location location = manager.getLastKnownLocation(androidProvider(provider));
		return location != null ? new AMapLocation(location, 0) : null;
	}

	private static String androidProvider(String provider) {
		return "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
	}
}
