/*
 * Walks through the plug-in's calls in the order a game might make them and only prints what they
 * return, with no assertions: network and storage queries, a direct notice, two named alarms with
 * the first one run, polling started and then run at once, and location updates started and
 * stopped. printNotices is called after each step that can change notices and printAlarms after
 * each step that can change alarms.
 */
package me.fennolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Plays a Unity game's scripts on Robolectric's device: run with
 * {@code mvn -q test -Dtest=UnityHostExample}. It makes the calls a game makes and prints what each
 * answers; where Robolectric only records an alarm or a started service, AndroidHost runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * No server is started in this test, so what the poll posts depends on what answers at this
	 * address.
	 */
	private static final String POLLING_URL = "http://localhost/notice.json";

	@Test
	public void playTheGame() throws Exception {
		AndroidHost.startGame();
		System.out.println("IsNetworkConnected: " + NetworkStateCheck.IsNetworkConnected());
		System.out.println("GetNetworkTypeName: " + NetworkStateCheck.GetNetworkTypeName());
		System.out.println("GetPhoneCapacity: " + NetworkStateCheck.GetPhoneCapacity());
		System.out.println("GetSdcardCapacity: " + NetworkStateCheck.GetSdcardCapacity());

		NetworkStateCheck.SendNotifycation("Hello", "A notice from the game");
		printNotices("SendNotifycation");

		NetworkStateCheck.RegisterAlarm("daily", 60, "Alarm", "The daily alarm rang");
		NetworkStateCheck.RegisterAlarm("weekly", 600, "Later", "Another alarm");
		printAlarms("RegisterAlarm");
		// Runs whichever alarm the shadow lists first, turning its recorded intent into an actual
		// service run.
		AndroidHost.run(AndroidHost.intentOf(AndroidHost.alarms().get(0)));
		printNotices("the first alarm rang");
		NetworkStateCheck.UnregisterAlarm("daily");
		NetworkStateCheck.UnregisterAlarm("weekly");
		printAlarms("UnregisterAlarm");

		NetworkStateCheck.StartPolling(POLLING_URL);
		printAlarms("StartPolling");
		NetworkStateCheck.TestPolling(POLLING_URL);
		// TestPolling only records a started service; running it is what makes the poll happen.
		AndroidHost.run(AndroidHost.nextStartedService());
		printAlarms("TestPolling");
		printNotices("TestPolling");
		NetworkStateCheck.CleanAllNotifycation();
		printNotices("CleanAllNotifycation");

		// No fix is reported here, so the printed coordinates are whatever LocationHelper holds
		// without one.
		LocationHelper.Start();
		System.out.println("LocationHelper.Start, GetState: " + LocationHelper.GetState());
		System.out.println("GetLatitude: " + LocationHelper.GetLatitude()
				+ ", GetLongitude: " + LocationHelper.GetLongitude());
		LocationHelper.Stop();
		System.out.println("LocationHelper.Stop, GetState: " + LocationHelper.GetState());
	}

	private static void printAlarms(String after) {
		System.out.println(after + ", alarms:");
		for (ScheduledAlarm alarm : AndroidHost.alarms()) {
			System.out.println("  " + AndroidHost.intentOf(alarm).getAction() + " at "
					+ alarm.triggerAtTime + " ms");
		}
	}

	private static void printNotices(String after) {
		System.out.println(after + ", notices:");
		// Only ids 1 and 2 are read, the ids PollingTest finds the direct or alarm notice and the
		// poll's notice under; missing ids are skipped.
		for (int id = 1; id <= 2; id++) {
			Notification notice = AndroidHost.notice(id);
			if (notice != null) {
				System.out.println("  " + id + ": " + shadowOf(notice).getContentTitle() + " / "
						+ shadowOf(notice).getContentText());
			}
		}
	}
}
