/*
 * Checks how LocationHelper's state and coordinates follow network fixes that Robolectric's
 * LocationManager is made to report: before Start only the last known fix is read, between Start
 * and Stop each new fix updates the values, and after Stop new fixes leave them unchanged.
 * reportFix advances the main looper, reports a fix, then idles so the resulting callbacks run
 * before any assertion.
 */
package me.fennolin;

import static me.fennolin.AndroidHost.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
	/** Android reports a network fix, at least the request's 2000 ms after the last one. */
	static void reportFix(double latitude, double longitude) {
		// Moving the main looper's clock 3 s ahead puts each fix more than the 2000 ms the comment
		// above names after the previous one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Stamping the fix with the current wall and elapsed clocks, read after the looper
		// advanced, makes it the newest fix.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		// Runs the listener callbacks queued by the simulated fix, so the getters below see its
		// values.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void networkFixesReachTheGameWhileStarted() {
		AndroidHost.startGame();
		// before the first update, Android's last network fix is read
		reportFix(30.5, 114.3);
		// The state stays "STOP" because Start has not been called, yet the coordinates already
		// hold the last known fix.
		assertEquals("STOP", LocationHelper.GetState());
		assertEquals(30.5, LocationHelper.GetLatitude(), 1e-9);
		assertEquals(114.3, LocationHelper.GetLongitude(), 1e-9);

		LocationHelper.Start();
		assertEquals("RUNNING", LocationHelper.GetState());
		reportFix(31.2, 121.5);
		assertEquals("OK", LocationHelper.GetState());
		assertEquals(31.2, LocationHelper.GetLatitude(), 1e-9);
		assertEquals(121.5, LocationHelper.GetLongitude(), 1e-9);

		// After Stop the fix at 39.9, 116.4 is reported but the coordinates keep the last one from
		// the running period.
		LocationHelper.Stop();
		reportFix(39.9, 116.4);
		assertEquals(31.2, LocationHelper.GetLatitude(), 1e-9);
		assertEquals(121.5, LocationHelper.GetLongitude(), 1e-9);
	}
}
