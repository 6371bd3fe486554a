/*
 * Drives NetworkStateCheck's static queries and notices against Robolectric's shadows, starting
 * the game activity before each test. setActiveNetwork sets the ConnectivityManager's active
 * network, the capacity test registers StatFs figures for the data and external storage paths, and
 * the notification tests read notice id 1 back from the NotificationManager shadow. setClock
 * changes the JVM's default time zone, so it is reset after every test.
 */
package me.fennolin;

import static me.fennolin.AndroidHost.context;
import static me.fennolin.AndroidHost.notice;
import static me.fennolin.AndroidHost.setClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.unity3d.player.UnityPlayerActivity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateCheckTest {
	@Before
	public void startGame() {
		AndroidHost.startGame();
	}

	@After
	public void restoreClock() {
		// Clearing the default lets the zone be worked out again, so a zone set by setClock does
		// not carry into later tests.
		TimeZone.setDefault(null);
	}

	private static void setActiveNetwork(NetworkInfo.DetailedState state) {
		// A null state leaves info null, which stands for no active network at all.
		NetworkInfo info = null;
		if (state != null) {
			// The coarse state is CONNECTED only for the CONNECTED detailed state and CONNECTING
			// for any other; the type is Wi-Fi, subtype 0, available.
			info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
					state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
							: NetworkInfo.State.CONNECTING);
			// Writes the type name straight into the field, giving the "WIFI" that
			// GetNetworkTypeName is expected to return.
			ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		}
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}

	@Test
	public void connectedNetworkIsReportedWithItsTypeName() {
		setActiveNetwork(NetworkInfo.DetailedState.CONNECTED);
		assertTrue(NetworkStateCheck.IsNetworkConnected());
		assertEquals("WIFI", NetworkStateCheck.GetNetworkTypeName());
	}

	@Test
	public void networkThatIsMissingOrNotYetConnected() {
		setActiveNetwork(null);
		assertFalse(NetworkStateCheck.IsNetworkConnected());
		// With no active network the type name is the empty string.
		assertEquals("", NetworkStateCheck.GetNetworkTypeName());
		// an available network still gives its type name before it connects
		setActiveNetwork(NetworkInfo.DetailedState.CONNECTING);
		assertFalse(NetworkStateCheck.IsNetworkConnected());
		assertEquals("WIFI", NetworkStateCheck.GetNetworkTypeName());
	}

	@Test
	public void capacityIsFreeAndTotalBlocksWithBlockSize() {
		String data = Environment.getDataDirectory().getPath();
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		// Arguments are path, total blocks, free blocks and available blocks; the expected strings
		// use the available count, so 1000 rather than 1500 for the data path.
		ShadowStatFs.registerStats(data, 4000, 1500, 1000);
		ShadowStatFs.registerStats(sdcard, 8000, 300, 200);
		// Format is path:available/total,blockSize, e.g. data path with 1000 available of 4000
		// blocks of 4096 bytes.
		assertEquals(data + ":1000/4000,4096", NetworkStateCheck.GetPhoneCapacity());
		assertEquals(sdcard + ":200/8000,4096", NetworkStateCheck.GetSdcardCapacity());
	}

	@Test
	public void notificationOpensTheCurrentActivityWithAppIcon() {
		// Noon lies outside the quiet hours checked below, so the full defaults are expected.
		setClock(12, 0);
		NetworkStateCheck.SendNotifycation("title", "content");
		Notification notice = notice(1);
		assertEquals("title", shadowOf(notice).getContentTitle());
		assertEquals("content", shadowOf(notice).getContentText());
		// The small icon must be the drawable named "app_icon" in the app's own package.
		assertEquals(context().getResources().getIdentifier("app_icon", "drawable",
				context().getPackageName()), notice.getSmallIcon().getResId());
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Notification.DEFAULT_ALL, notice.defaults);
	}

	@Test
	public void quietHoursUseLightsOnly() {
		// 22:00 and 8:59 fall inside the quiet hours and 9:00 is the first minute after them; each
		// send reuses id 1, so notice(1) is always the latest one.
		int[][] clocks = {{22, 0}, {8, 59}, {9, 0}};
		int[] defaults = {Notification.DEFAULT_LIGHTS, Notification.DEFAULT_LIGHTS, Notification.DEFAULT_ALL};
		for (int i = 0; i < clocks.length; i++) {
			setClock(clocks[i][0], clocks[i][1]);
			NetworkStateCheck.SendNotifycation("title", "content");
			assertEquals(defaults[i], notice(1).defaults);
		}
	}

	@Test
	public void cleanAllRemovesEveryNotice() {
		NetworkStateCheck.SendNotifycation("title", "content");
		NetworkStateCheck.CleanAllNotifycation();
		// After cleaning, no notice is left under id 1.
		assertNull(notice(1));
	}
}
