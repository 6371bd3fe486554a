/*
 * Gives Unity-side code static access to network-based AMap location fixes. Start posts to the UI
 * thread a request for updates from the "lbs" provider with GPS switched off. The shared listener
 * then caches each arriving fix in lastLocation and moves locationState to OK. GetLatitude and
 * GetLongitude read that cached fix, or ask the proxy for its last known fix while nothing has
 * been cached. locationState holds one of the four STATE_ constants and is written by Start, Stop
 * and the listener.
 */
package me.fennolin;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.unity3d.player.UnityPlayer;

public class LocationHelper {

	/**
	 * Written only by the listener; stays null until the first non-null callback, and may hold an
	 * errored fix until a successful one arrives.
	 */
	private static AMapLocation lastLocation = null;
	private static String locationState = "STOP";
	
	public static final String STATE_OK = "OK";
	public static final String STATE_FAILED = "FAILED";
	public static final String STATE_RUNNING = "RUNNING";
	public static final String STATE_STOP = "STOP";
    /**
     * The state becomes RUNNING at once, before the posted work runs, so GetState reports RUNNING
     * even if the UI-thread setup later fails and switches it to FAILED.
     */
    static void Start() {
        locationState = STATE_RUNNING;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    LocationManagerProxy mLocationManagerProxy = LocationManagerProxy
                            .getInstance(UnityPlayer.currentActivity);
                    // Drops any earlier registration of the same listener before requesting
                    // updates again, so repeated Start calls re-register it rather than adding
                    // another.
                    mLocationManagerProxy.removeUpdates(locationListener);
                    mLocationManagerProxy.setGpsEnable(false);
                    // provider 定位类型，此处为网络定位
                    // fastestTime 网络定位请求的最小间隔时间 单位毫秒
                    // minDistance 网络定位请求的最小间隔距离 单位米
                    mLocationManagerProxy.requestLocationData(
            				"lbs", 2000, 15, locationListener);
                } catch (Exception e) {
                    locationState = STATE_FAILED;
                }
            }
        });
    }

    static void Stop() {
        // Reference comparison works here because locationState is only ever assigned the STATE_
        // constants, and its initial "STOP" is the same interned literal as STATE_STOP.
        if (locationState != STATE_STOP) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        LocationManagerProxy mLocationManagerProxy = LocationManagerProxy
                                .getInstance(UnityPlayer.currentActivity);
                        mLocationManagerProxy.removeUpdates(locationListener);
                    } catch (Exception e) {
                        locationState = STATE_FAILED;
                    }
                }
            });
        }
    }

    static String GetState() {
        return locationState;
    }

    /**
     * Returns 0 both when no fix is known and when the fallback lookup throws, so callers cannot
     * tell either case apart from a real coordinate of 0; GetLongitude follows the same path.
     */
    static double GetLatitude() {
        double latitude = 0;
        if (lastLocation != null){
            latitude = lastLocation.getLatitude();
        } else {
            try {
                LocationManagerProxy mLocationManagerProxy = LocationManagerProxy
                        .getInstance(UnityPlayer.currentActivity);
                AMapLocation location = 
                		mLocationManagerProxy.getLastKnownLocation("lbs");
                if (location != null) {
                    latitude = location.getLatitude();
                }
            } catch (Exception e) {
            }
        }
        return latitude;
    }

    static double GetLongitude() {
        double longitude = 0;
        if (lastLocation != null){
            longitude = lastLocation.getLongitude();
        } else {
            try {
                LocationManagerProxy mLocationManagerProxy = LocationManagerProxy
                        .getInstance(UnityPlayer.currentActivity);
                AMapLocation location = 
                		mLocationManagerProxy.getLastKnownLocation("lbs");
                if (location != null) {
                    longitude = location.getLongitude();
                }
            } catch (Exception e) {
            }
        }
        return longitude;
    }

    /**
     * Only the AMapLocation overload acts; the four plain android.location callbacks are left
     * empty.
     */
    private static AMapLocationListener locationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(Location location) {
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

		@Override
		public void onLocationChanged(AMapLocation aLocation) {
            if (aLocation != null) {
				// An error code of 0 is the success case: the fix is cached and the state set to
				// OK.
				if (aLocation.getAMapException().getErrorCode() == 0) {					
                    locationState = STATE_OK;
                    lastLocation = aLocation;
                } else if (locationState != STATE_OK) {
                	// keep a failed result only until a good fix has arrived
                	lastLocation = aLocation;
                }
            }
		}
    };


}
