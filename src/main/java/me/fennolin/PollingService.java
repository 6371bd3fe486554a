/*
 * Runs the daily poll started by the alarm from PollingUtils.UpdatePolling. onCreate resolves the
 * activity class to open from the TARGET_CLASS meta-data. onStartCommand either re-arms the alarm
 * when the window is still far off or starts a worker thread. The thread re-checks the time,
 * fetches the JSON over HTTP when online, posts a notification and ends by arming the next
 * one-shot alarm, so each run schedules the one after it.
 */
package me.fennolin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Daily poll. It fetches JSON with "title", "content" and an optional "skipNotice" from the URL,
 * posts notification id 2 when the target class was found, then re-arms a one-shot alarm.
 */
public class PollingService extends Service {
	public static final String ACTION = "me.fennolin.PollingService";
	public static final String EXTRA_URL = "me.fennolin.polling.spartacus.URL";
	
	private Class<?> intentCls;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
	public void onCreate() {
		try {
			// The meta-data is read from the NoticeService component, not this one, so both
			// services resolve their target class from one manifest entry.
			ComponentName cn = new ComponentName(this, NoticeService.class);
			ServiceInfo info = 
					getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
			String clsName = info.metaData.getString("me.fennolin.notice.TARGET_CLASS");
			intentCls = Class.forName(clsName);
			System.out.println("===me.fennolin.PollingService=== got cls " + intentCls.getName());
		} catch (PackageManager.NameNotFoundException nnfe) {
			System.out.println("===me.fennolin.PollingService=== not found name " + nnfe.getMessage());
		} catch (ClassNotFoundException cnfe) {
			System.out.println("===me.fennolin.PollingService=== not found cls " + cnfe.getMessage());
		} catch (NullPointerException npe) {
			System.out.println("===me.fennolin.PollingService=== no target class");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int t = PollingUtils.GetNextPollingTime();
		System.out.println("me.zxero=========================onStartCommand"+t);
		// More than 300 seconds before the next window the service only re-arms the alarm for that
		// moment, using the URL saved on disk.
		if ( t > 300 ) {
			PollingUtils.UpdatePolling(getApplicationContext(), t,
					PollingUtils.GetPollingUrl(getApplicationContext()));
		} else {
			new PollingThread(getApplicationContext(), intent).start();
		}
		return START_NOT_STICKY;
	}

	class PollingThread extends Thread {
		private Context context = null;
		private String url = null;
		private String title = null;
		private String content = null;
		
		public PollingThread(Context c, Intent i) {
			this.context = c;
			if (i != null) {
				this.url = i.getStringExtra(PollingService.EXTRA_URL);
			} else {
				// A null intent falls back to the URL stored by SetPollingUrl.
				this.url = PollingUtils.GetPollingUrl(c);
			}
		}

		@Override
		public void run() {
            int delay = PollingUtils.GetNextPollingTime();
            // Between 300 and 86100 seconds away the run is too early and only re-arms. Values of
            // 86100 and more occur just after 10:00: at 10:00:00 with a random offset of 3400 the
            // delay is 82800 + 3400 = 86200, so the poll runs now and the next alarm is set 86200
            // seconds ahead.
            if ( delay > 300 && delay < 86100 ) {
            	System.out.println("=========================run at "+delay);
                PollingUtils
                .UpdatePolling(context, delay, url);
            } else {
                // Small delays mean the window is open or about to open, so a day is added: a
                // delay of 0 at 9:20 re-arms for about 9:20 tomorrow.
                if ( delay <= 900 ) {
                	delay += 86400;
                }
                boolean showNotice = true;
    			if ( NetworkStateCheck
    					.IsNetworkConnected(context)
    					&& url != null) {
    	            try {
    	    			HttpClient httpclient = new DefaultHttpClient();
    	    			HttpResponse response = httpclient
    	    					.execute(new HttpGet(url));
    	    			StatusLine statusLine = response.getStatusLine();
    	    			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
    	    			    ByteArrayOutputStream out = new ByteArrayOutputStream();
    	    			    response.getEntity().writeTo(out);
    	    			    String responseString = out.toString();
    	    			    out.close();
    	    			    
    	    			    JSONObject json = new JSONObject(responseString);
    	    			    // getString throws when a key is missing; the catch then leaves that
    	    			    // field null and its default text is used, while a title read before a
    	    			    // missing content is kept.
    	    			    title = json.getString("title");
    	    			    content = json.getString("content");
    	    			    if (json.has("skipNotice") && json.getBoolean("skipNotice")) {
    	    			    	showNotice = false;
    	    			    }
    	    			} else {
    	    				// The body of a non-200 response is closed, and the notification below
    	    				// still goes out with default text.
    	    				response.getEntity().getContent().close();
    	    			}
    	            } catch ( Exception e) {
    	                System.out.println("==PollingService query web url failed == "+url + "," + e.toString());
    	            }
    			}
    			// A notification is posted even when offline or when the fetch failed; only an
    			// explicit skipNotice of true or a missing target class suppresses it.
    			if ( showNotice && intentCls != null ) {
	    			NetworkStateCheck.SendNotifycationWithContext(context, intentCls,
	    					title != null ? title : "斯巴达克斯",
	    					content != null ? content : "角斗士的大剑已经饥渴难耐了。",
	    					2);
    			}

                PollingUtils
                .UpdatePolling(context, delay, url);
            }
		}
	}
}
