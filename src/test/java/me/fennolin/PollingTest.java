/*
 * Exercises the alarm, notice and polling services through AndroidHost: before each test the game
 * starts along with a local HTTP server on a free port, whose handler answers every path with the
 * title "news" and content "gift", adding skipNotice for /skip and status 404 for /missing. Alarms
 * are read from the AlarmManager shadow, their intents or the next started service are run through
 * AndroidHost.run, and then notices 1 (direct and alarm) and 2 (poll) and the re-armed alarm are
 * checked. Tests that depend on the hour set the default time zone with setClock, which is reset
 * afterwards.
 */
package me.fennolin;

import static me.fennolin.AndroidHost.alarms;
import static me.fennolin.AndroidHost.context;
import static me.fennolin.AndroidHost.intentOf;
import static me.fennolin.AndroidHost.notice;
import static me.fennolin.AndroidHost.run;
import static me.fennolin.AndroidHost.setClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {
	/**
	 * Title the poll's notice is expected to carry when the server gives no usable texts.
	 */
	private static final String FALLBACK_TITLE = "斯巴达克斯";
	private HttpServer server;

	@Before
	public void startGameAndServer() throws Exception {
		AndroidHost.startGame();
		// Port 0 lets the system pick a free port, which url reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("{\"title\":\"news\",\"content\":\"gift\""
					+ (path.equals("/skip") ? ",\"skipNotice\":true}" : "}"))
					.getBytes(StandardCharsets.UTF_8);
			// /missing still sends the JSON body, so the fallback it causes comes from the 404
			// status, not from an empty body.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServerAndRestoreClock() {
		// Stops at once without waiting for open exchanges.
		server.stop(0);
		TimeZone.setDefault(null);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static long secondsUntil(ScheduledAlarm alarm) {
		// Reads triggerAtTime as elapsed-realtime milliseconds; integer division truncates, so
		// 60000 ms gives 60.
		return (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 1000;
	}

	private static ScheduledAlarm onlyAlarm() {
		// Fails unless exactly one alarm is scheduled.
		assertEquals(1, alarms().size());
		return alarms().get(0);
	}

	@Test
	public void registeredAlarmPostsItsNotice() throws Exception {
		NetworkStateCheck.RegisterAlarm("daily", 60, "title", "content");
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(60, secondsUntil(alarm));
		// The alarm's action carries its name after NoticeService's prefix.
		assertEquals(NoticeService.ACTION_PREFIX + "daily", intentOf(alarm).getAction());
		run(intentOf(alarm));
		Notification notice = notice(1);
		assertEquals("title", shadowOf(notice).getContentTitle());
		assertEquals("content", shadowOf(notice).getContentText());
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmNameReplacesItsOwnAlarmOnly() {
		NetworkStateCheck.RegisterAlarm("a", 60, "first", "content");
		NetworkStateCheck.RegisterAlarm("a", 120, "second", "content");
		// The second registration under "a" replaces the first, delay and title both, while "b"
		// adds a separate alarm.
		assertEquals(120, secondsUntil(onlyAlarm()));
		assertEquals("second", intentOf(onlyAlarm()).getStringExtra(NoticeService.EXTRA_TITLE));
		NetworkStateCheck.RegisterAlarm("b", 60, "other", "content");
		assertEquals(2, alarms().size());
	}

	@Test
	public void unregisteredAlarmIsCancelled() {
		NetworkStateCheck.RegisterAlarm("daily", 60, "title", "content");
		NetworkStateCheck.UnregisterAlarm("daily");
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void noticeIntentMissingAnExtraIsDropped() throws Exception {
		// The intent has a title but no content extra, so the service must post nothing.
		Intent intent = new Intent(context(), NoticeService.class);
		intent.putExtra(NoticeService.EXTRA_TITLE, "title");
		run(intent);
		assertNull(notice(1));
	}

	@Test
	public void servicesWithoutTheTargetClassPostNoNoticeButPollingReArms() throws Exception {
		setClock(9, 30);
		NetworkStateCheck.RegisterAlarm("daily", 60, "title", "content");
		Intent intent = intentOf(onlyAlarm());
		// Unregistering leaves no alarm, so the single alarm checked at the end can only be the
		// poll's re-arm.
		NetworkStateCheck.UnregisterAlarm("daily");
		ServiceInfo info = context().getPackageManager().getServiceInfo(intent.getComponent(),
				PackageManager.GET_META_DATA);
		// First run: the alarm service's meta-data names a class that does not exist; second run:
		// the meta-data is removed entirely.
		info.metaData.putString("me.fennolin.notice.TARGET_CLASS", "me.fennolin.MissingActivity");
		shadowOf(context().getPackageManager()).addOrUpdateService(info);
		run(intent);
		info.metaData = null;
		shadowOf(context().getPackageManager()).addOrUpdateService(info);
		run(intent);
		NetworkStateCheck.TestPolling(url("/notice"));
		run(AndroidHost.nextStartedService());
		assertNull(notice(1));
		assertNull(notice(2));
		// Neither notice id was posted, yet the poll armed its next run exactly one day ahead.
		assertEquals(86400, secondsUntil(onlyAlarm()));
	}

	@Test
	public void startPollingArmsTheDailyPollThatPostsTheFetchedNotice() throws Exception {
		setClock(9, 30);
		// StartPolling must remove this earlier notice, as the null check on id 1 shows.
		NetworkStateCheck.SendNotifycation("old", "notice");
		NetworkStateCheck.StartPolling(url("/notice"));
		assertEquals(url("/notice"), PollingUtils.GetPollingUrl(context()));
		assertNull(notice(1));
		// inside the 9:00-10:00 hour the first poll is a day ahead
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(86400, secondsUntil(alarm));
		assertEquals(PollingService.ACTION, intentOf(alarm).getAction());

		run(intentOf(alarm));
		// The fetched texts arrive under id 2, and the re-armed alarm keeps the URL as an extra.
		Notification notice = notice(2);
		assertEquals("news", shadowOf(notice).getContentTitle());
		assertEquals("gift", shadowOf(notice).getContentText());
		assertEquals(86400, secondsUntil(onlyAlarm()));
		assertEquals(url("/notice"), intentOf(onlyAlarm()).getStringExtra(PollingService.EXTRA_URL));
	}

	@Test
	public void testPollingStartsThePollAtOnce() throws Exception {
		setClock(9, 30);
		NetworkStateCheck.TestPolling(url("/notice"));
		run(AndroidHost.nextStartedService());
		assertEquals("news", shadowOf(notice(2)).getContentTitle());
	}

	@Test
	public void pollWithoutServedTextsFallsBackAndSkipNoticeOnlyReArms() throws Exception {
		setClock(9, 30);
		// A 404 reply and a null URL must both produce the fallback title; cleaning first makes
		// notice(2) the new one.
		for (String url : new String[] {url("/missing"), null}) {
			NetworkStateCheck.CleanAllNotifycation();
			NetworkStateCheck.TestPolling(url);
			run(AndroidHost.nextStartedService());
			assertEquals(FALLBACK_TITLE, shadowOf(notice(2)).getContentTitle());
		}
		NetworkStateCheck.CleanAllNotifycation();
		NetworkStateCheck.TestPolling(url("/skip"));
		run(AndroidHost.nextStartedService());
		// skipNotice true posts nothing but still re-arms a day ahead.
		assertNull(notice(2));
		assertEquals(86400, secondsUntil(onlyAlarm()));
	}

	@Test
	public void pollOutsideTheWindowOnlyReArms() throws Exception {
		setClock(14, 30);
		// The stored URL is the one the re-armed alarm must carry.
		PollingUtils.SetPollingUrl(context(), url("/notice"));
		NetworkStateCheck.TestPolling(url("/notice"));
		run(AndroidHost.nextStartedService());
		assertNull(notice(2));
		long delay = secondsUntil(onlyAlarm());
		// From 14:30 to the next 9:00 is 18.5 h, 66600 s, plus up to 3600 s chosen at random
		// within the hour; the lower bound leaves room for the current seconds.
		assertTrue(delay > 66000 && delay <= 66600 + 3600);
		assertEquals(url("/notice"), intentOf(onlyAlarm()).getStringExtra(PollingService.EXTRA_URL));
	}

	@Test
	public void nextPollingTimeIsARandomMomentInTheNextNineOClockHour() {
		setClock(9, 59);
		// At 9:59, inside the nine o'clock hour, no delay is returned.
		assertEquals(0, PollingUtils.GetNextPollingTime());
		// the seconds from hour:minute:00 to 9:00, then a random 0 to 3599 more
		int[][] clocks = {{8, 15, 2700}, {10, 0, 82800}};
		for (int[] clock : clocks) {
			setClock(clock[0], clock[1]);
			// Subtracts the seconds already gone in this minute, e.g. at 8:15:20 start is 2680;
			// one second less is allowed in case the clock ticks between the two reads.
			int start = clock[2] - Calendar.getInstance().get(Calendar.SECOND);
			int delay = PollingUtils.GetNextPollingTime();
			assertTrue(delay + " from " + start, delay >= start - 1 && delay < start + 3600);
		}
	}

	@Test
	public void pollingServiceAlarmRepeats() {
		PollingUtils.startPollingService(context(), 60, PollingService.class, "repeat");
		ScheduledAlarm alarm = onlyAlarm();
		// A start with 60 s gives a repeating alarm with a 60000 ms interval, first due in 60 s,
		// with the given action; stopping with the same class and action cancels it.
		assertEquals(60000, alarm.interval);
		assertEquals(60, secondsUntil(alarm));
		assertEquals("repeat", intentOf(alarm).getAction());
		PollingUtils.stopPollingService(context(), PollingService.class, "repeat");
		assertTrue(alarms().isEmpty());
	}
}
