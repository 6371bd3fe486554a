package me.fennolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Plays the parts that Robolectric only records: it starts the game's activity, runs the intent of
 * an alarm or a started service through its service and waits for the threads that it starts,
 * failing when one of them crashes.
 */
final class AndroidHost {
	static UnityPlayerActivity startGame() {
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
	}

	static Intent intentOf(ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent();
	}

	static Intent nextStartedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	static void run(Intent intent) throws Exception {
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Service.class);
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().startsWith("me.fennolin.")) {
					thread.join(10000);
				}
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		if (crash[0] != null) {
			throw new AssertionError("a thread of the service crashed", crash[0]);
		}
	}

	static Notification notice(int id) {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
	}

	/** Sets the default time zone so that the local time is now about hour:minute. */
	static void setClock(int hour, int minute) {
		long utcMinute = System.currentTimeMillis() / 60000 % 1440;
		long offset = ((hour * 60 + minute - utcMinute) % 1440 + 1440) % 1440;
		TimeZone.setDefault(TimeZone.getTimeZone(
				String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
	}
}
