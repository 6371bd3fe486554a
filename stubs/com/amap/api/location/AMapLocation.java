/*
 * Stand-in for the AMap location SDK's AMapLocation, whose server can't be reached here: a fix
 * with the error code of the request that gave it, 0 for success.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final AMapException exception;

	public AMapLocation(Location location, int errorCode) {
		super(location);
		exception = new AMapException(errorCode);
	}

	public AMapException getAMapException() {
		return exception;
	}

	public static class AMapException extends Exception {
		private final int errorCode;

		public AMapException(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}
}
