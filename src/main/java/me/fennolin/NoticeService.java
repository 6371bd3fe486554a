package me.fennolin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Started by alarms from PollingUtils.RegisterAlarm. Each start with both extras posts one
 * notification when the target class was found.
 */
public class NoticeService extends Service {
	private Class<?> intentCls = null;

	public static final String ACTION_PREFIX = "me.fennolin.spartacus.";
	public static final String EXTRA_TITLE = "me.fennolin.notice.spartacus.TITLE";
	public static final String EXTRA_CONTENT = "me.fennolin.notice.spartacus.CONTENT";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// If the lookup fails, intentCls stays null.
		try {
			ComponentName cn = new ComponentName(this, NoticeService.class);
			ServiceInfo info = getPackageManager().getServiceInfo(cn,
					PackageManager.GET_META_DATA);
			String clsName = info.metaData
					.getString("me.fennolin.notice.TARGET_CLASS");
			intentCls = Class.forName(clsName);
			System.out.println("===me.fennolin.NoticeService=== got cls "
					+ intentCls.getName());
		} catch (PackageManager.NameNotFoundException nnfe) {
			System.out.println("===me.fennolin.NoticeService=== not found name "
					+ nnfe.getMessage());
		} catch (ClassNotFoundException cnfe) {
			System.out.println("===me.fennolin.NoticeService=== not found cls "
					+ cnfe.getMessage());
		} catch (NullPointerException npe) {
			System.out.println("===me.fennolin.NoticeService=== no target class");
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents missing either extra are dropped, and so is every intent without a target class.
		// The service stops after each start; START_NOT_STICKY means the system does not restart it
		// with a null intent.
		if (intent != null
			&& intent.hasExtra(EXTRA_TITLE)
			&& intent.hasExtra(EXTRA_CONTENT)
			&& intentCls != null) {
			new NoticeThread(getApplicationContext(), intent).start();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	class NoticeThread extends Thread {
		private Context context = null;
		private String title = null;
		private String content = null;
		
		public NoticeThread(Context c, Intent i) {
			this.context = c;
			if (i != null) {
				this.title = i.getStringExtra(EXTRA_TITLE);
				this.content = i.getStringExtra(EXTRA_CONTENT);
			}
		}

		@Override
		public void run() {
			// Uses notification id 1, so it replaces SendNotifycation's notice. Built-in fallback
			// text is used when an extra is null.
			NetworkStateCheck.SendNotifycationWithContext(context, intentCls,
					title != null ? title : "斯巴达克斯",
					content != null ? content : "角斗士的大剑已经饥渴难耐了。",
					1);
		}
	}
}
