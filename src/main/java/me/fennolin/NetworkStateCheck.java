/*
 * Collects static helpers that Unity code calls without a context: connectivity checks, storage
 * figures, local notifications, and entry points for scheduling the daily poll and one-off notice
 * alarms. The no-argument overloads take the application context of UnityPlayer.currentActivity
 * and pass it to the Context overloads. SendNotifycationWithContext is shared with the two
 * services. The scheduling calls hand over to PollingUtils, which arms the alarms that start
 * PollingService and NoticeService.
 */
package me.fennolin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Calendar;

public class NetworkStateCheck {
	private static final String TAG = "JNI_FENNOLIN_NSC";

	public static boolean IsNetworkConnected() {
		return IsNetworkConnected(UnityPlayer.currentActivity.getApplicationContext());
	}

	/**
	 * True only when an active network exists and reports itself connected; a missing manager, no
	 * active network or any exception gives false, with the exception logged.
	 */
	public static boolean IsNetworkConnected(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}

	public static String GetNetworkTypeName() {
		return GetNetworkTypeName(UnityPlayer.currentActivity.getApplicationContext());
	}

	/**
	 * Unlike IsNetworkConnected this checks isAvailable, so a network that is available but not
	 * yet connected still yields its type name; otherwise the result is the empty string.
	 */
	public static String GetNetworkTypeName(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					return info.getTypeName();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
		return "";
	}

	public static String GetPhoneCapacity() {
		return GetCapacity(Environment.getDataDirectory());
	}

	public static String GetSdcardCapacity() {
		File sdcard = Environment.getExternalStorageDirectory();
		return sdcard != null ? GetCapacity(sdcard) : "";
	}

	/**
	 * Formats "path:free/total,blockSize" with free and total counted in blocks, so
	 * "/data:1000/4000,4096" means 1000 × 4096 = 4,096,000 bytes free.
	 */
	private static String GetCapacity(File file) {
		StatFs statFs = new StatFs(file.getPath());
		// 获取可用区块的个数
		int free = statFs.getAvailableBlocks();
		// 获取所有区块的个数
		int total = statFs.getBlockCount();
		// 每个区块占多少个字节
		int size = statFs.getBlockSize();

		return file.getPath() + ":" + Integer.toString(free) + "/"
				+ Integer.toString(total) + "," + Integer.toString(size);
	}

	/**
	 * Always uses request code and notification id 1, so each call replaces the notification left
	 * by the previous one.
	 */
	public static void SendNotifycation(String title, String content) {
		Activity activity = UnityPlayer.currentActivity;
		SendNotifycationWithContext(activity.getApplicationContext(), activity.getClass(), title,
				content, 1);
	}

	public static void CleanAllNotifycation() {
	    NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	/**
	 * reqCode is both the PendingIntent request code and the notification id, so a second call
	 * with the same value replaces the visible notification; tapping it opens cls and auto-cancel
	 * then removes it.
	 */
	public static void SendNotifycationWithContext(Context context, Class<?> cls,
			String title, String content, int reqCode) {

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				reqCode, new Intent(context, cls), 0);

		// between 22:00 and 9:00 only the lights are used, otherwise all defaults
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hour 9 already counts as daytime, so a notification at 9:05 gets DEFAULT_ALL while one
		// at 8:59 only flashes the lights.
		boolean muteNotify = hour >= 22 || hour < 9;
		int defaults = muteNotify ? Notification.DEFAULT_LIGHTS : Notification.DEFAULT_ALL;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(context);
			// The small icon is looked up by the drawable name "app_icon" in the app's own
			// package.
			builder.setContentText(content).setContentTitle(title)
					.setContentIntent(pendingIntent).setTicker(content)
					.setWhen(System.currentTimeMillis()).setOngoing(false)
					.setDefaults(defaults)
					.setSmallIcon(context.getResources().getIdentifier("app_icon",
				            "drawable", context.getPackageName())).setAutoCancel(true);
			// build() exists from Jelly Bean on; between Honeycomb and that level
			// getNotification() is the way to finish the builder.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				nm.notify(reqCode, builder.build());
			} else {
				nm.notify(reqCode, builder.getNotification());
			}
		} else {
			// Before Honeycomb there is no builder, so the legacy constructor and
			// setLatestEventInfo build the same notification.
			Notification note = new Notification(context.getResources().getIdentifier("app_icon",
		            "drawable", context.getPackageName()), title, System.currentTimeMillis());
			note.flags = Notification.FLAG_AUTO_CANCEL;
			note.setLatestEventInfo(context, title, content, pendingIntent);
			note.defaults = defaults;
			nm.notify(reqCode, note);
		}
	}

	/**
	 * The URL is saved to a file so PollingService can recover it when started without an intent,
	 * but it also travels in the alarm itself, so a failed save only prints a message.
	 */
	public static void StartPolling(String url) {
		System.out.println("=========================StartPolling");
		if (!PollingUtils.SetPollingUrl(
				UnityPlayer.currentActivity.getApplicationContext(), url)) {
			System.out
					.println("can not save polling url, polling serice update failed");
		}

		int delay = PollingUtils.GetNextPollingTime();
		// A delay of 0 means the call falls inside the 9:00-10:00 window; adding a day pushes the
		// first poll to tomorrow, e.g. at 9:30 the alarm is set for about 9:30 the next day.
		if (delay <= 15) {
			delay += 86400;
		}

		CleanAllNotifycation();
		PollingUtils.UpdatePolling(UnityPlayer.currentActivity.getApplicationContext(), delay, url);
	}
	
	public static void RegisterAlarm(String uniqueName, int afterSeconds, String title, String content){
	    PollingUtils.RegisterAlarm(UnityPlayer.currentActivity.getApplicationContext(), 
	    		afterSeconds, uniqueName, title, content);
	}
	
	public static void UnregisterAlarm(String uniqueName){
	    PollingUtils.UnregisterAlarm(UnityPlayer.currentActivity.getApplicationContext(), uniqueName);	    
	}
	
	/**
	 * Starts PollingService directly instead of through an alarm; unless the next window is at
	 * most 300 seconds away, the service only re-arms its alarm and fetches nothing.
	 */
	public static void TestPolling(String url) {
		Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(),
				PollingService.class);
		intent.setAction(PollingService.ACTION);
		intent.putExtra(PollingService.EXTRA_URL, url);
		UnityPlayer.currentActivity.getApplicationContext().startService(intent);
	}
}
