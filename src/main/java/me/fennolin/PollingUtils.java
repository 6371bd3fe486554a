/*
 * Schedules the app's alarms and keeps the polling URL. Each alarm method builds a service Intent,
 * wraps it in a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, and sets or cancels it
 * on AlarmManager against elapsed real time. Because PendingIntent matching ignores extras, an
 * alarm is identified by its target service and action: a new call with the same action replaces
 * the earlier alarm and updates its extras. GetNextPollingTime supplies the delays for the daily
 * poll, and the URL lives as one line in polling.url in the app's data directory.
 */
package me.fennolin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Random;

public class PollingUtils {
	/**
	 * Sets a repeating alarm whose first trigger and interval are both the given seconds;
	 * stopPollingService must be given the same class and action to cancel it.
	 */
	public static void startPollingService(Context context, int seconds,
			Class<?> cls, String action) {

		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, cls);
		intent.setAction(action);

		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		long triggerAtTime = SystemClock.elapsedRealtime() + seconds * 1000;

		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,
				seconds * 1000, pendingIntent);

	}

	public static void stopPollingService(Context context, Class<?> cls,
			String action) {
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, cls);
		intent.setAction(action);

		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		manager.cancel(pendingIntent);
	}
	/**
	 * The action carries uniqueName, so each name has its own alarm; registering a name again
	 * replaces its time, title and content, and UnregisterAlarm rebuilds the same action to cancel
	 * it.
	 */
	public static void RegisterAlarm(Context context, int afterSeconds,
			String uniqueName, String title, String content) {

		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NoticeService.class);
		intent.setAction(NoticeService.ACTION_PREFIX+uniqueName);
		intent.putExtra(NoticeService.EXTRA_TITLE, title);
		intent.putExtra(NoticeService.EXTRA_CONTENT, content);
		
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + afterSeconds * 1000L,
				pendingIntent);
	}
	
	public static void UnregisterAlarm(Context context, String uniqueName) {

		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NoticeService.class);
		intent.setAction(NoticeService.ACTION_PREFIX+uniqueName);
		
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		manager.cancel(pendingIntent);
	}
	/**
	 * One-shot alarm that PollingService re-arms on each run; since the action is always ACTION, a
	 * new call replaces any pending poll.
	 */
	public static void UpdatePolling(Context context, int afterSeconds,
			String url) {

		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PollingService.class);
		intent.setAction(PollingService.ACTION);
		intent.putExtra(PollingService.EXTRA_URL, url);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Delays passed in by the callers here stay under about 87,300 seconds, so the millisecond
		// product stays well inside int range.
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + afterSeconds * 1000,pendingIntent);
	}

	// Seconds until a random moment in the next 9:00-10:00 hour; 0 while inside that hour.
	public static int GetNextPollingTime() {
	    Calendar mCalendar = Calendar.getInstance();
	    int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
	    int minute = mCalendar.get(Calendar.MINUTE);
	    int second = mCalendar.get(Calendar.SECOND);
	    int delay;
	    if ( hour >= 9 && hour < 10 ) {
	    	delay = 0;
	    } else {
		    // Hours from 10 on are shifted back by a day so that 9 - hour counts up to tomorrow's
		    // 9:00: at 14:20:30 the hour becomes -10, then 19.
		    if ( hour >= 10 ) {
		    	hour -= 24;
		    }
		    hour = 9 - hour;
		    
		    // Seeded with the current time, the offset is a second from 0 to 3599 within the 9:00
		    // hour.
		    Random random = new Random(mCalendar.getTimeInMillis());
		    int rsecond = (int) (random.nextDouble() * 60.0 * 60.0);
		    
		    // Continuing 14:20:30 with an offset of 1000: 19 × 3600 - 20 × 60 - 30 + 1000 = 68170
		    // seconds, landing at 9:16:40 the next day.
		    delay = hour * 60 * 60 - minute * 60 - second + rsecond;
	    }
        return delay;
	}
	
	public static String GetPollingUrl(Context context) {
		File file = new File(context
				.getApplicationInfo().dataDir,"polling.url");
		String url = null;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			// Only the first line is read; a missing or unreadable file yields null.
			url = bufferedReader.readLine();
	         bufferedReader.close();
		} catch (Exception e) {
			System.out.println("GetPollingUrl read polling url failed");
			e.printStackTrace();
		}
        return url;
	}
	
	/**
	 * Overwrites the file; a null url makes write throw, which is caught and reported as false.
	 */
	public static boolean SetPollingUrl(Context context, String url) {
		boolean result = true;
		File file = new File(context
				.getApplicationInfo().dataDir,"polling.url");
		BufferedWriter bufferedWriter = null;
		try {
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(
	                            new FileOutputStream(file)));
			bufferedWriter.write(url); 
			bufferedWriter.close();

		} catch (Exception e) {
			System.out.println("SetPollingUrl write polling url failed");
			e.printStackTrace();
			result = false;
		}
        return result;
	}
}
