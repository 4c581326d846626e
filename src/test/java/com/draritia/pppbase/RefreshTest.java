/*
 * Tests two ProtocolStore behaviours: when the index is fetched again, and which app messages are
 * shown. The first test counts getIndexDB.php lines in the stub's requests.log across a launch and
 * simulated returns to the foreground. It moves the private lastSyncTime back by reflection to
 * make a refresh due, then probes isRefreshDue on either side of the five-minute limit. The second
 * test replaces store.messages with hand-built maps and compares the joined dialog text that
 * showMessages produces against the three messages that should pass every filter.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/** The index is fetched at start and on return, at most every 5 minutes; app messages by dates and version bounds. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexFetchedAtStartAndOnReturnAtMostEveryFiveMinutes() throws Exception {
		File log = new File(TestApp.serveCopy(tmp), "requests.log");
		// Any log copied with the served data is removed, so the counts start at zero.
		log.delete();
		TabsFragmentActivity activity = AppStart.launch();
		TestApp.acceptTerms();
		assertEquals("Message\nWelcome! Protocol updates are now checked every time the app starts.\nIgnore\nOK\n", TestApp.topText());
		TestApp.answer("OK");
		assertEquals(1, indexRequests(log));
		comeBack(activity);
		// Coming back right after the start fetches nothing, because the last sync is still
		// recent.
		assertEquals(1, indexRequests(log));
		Calendar c = Calendar.getInstance();
		// Six minutes ago is past the five-minute window, so the next return fetches once more.
		c.add(Calendar.MINUTE, -6);
		lastSync(c);
		comeBack(activity);
		assertEquals(2, indexRequests(log));

		ProtocolStore store = ProtocolStore.getInstance();
		assertFalse(store.isRefreshDue());
		c = Calendar.getInstance();
		// 299 seconds ago is one second inside the 300-second limit.
		c.add(Calendar.SECOND, -299);
		lastSync(c);
		assertFalse(store.isRefreshDue());
		c.add(Calendar.SECOND, -2); // the store holds c itself
		// The sync time is now 301 seconds old, one second past the limit.
		assertTrue(store.isRefreshDue());
		// A null sync time, as before any fetch, also counts as due.
		lastSync(null);
		assertTrue(store.isRefreshDue());
	}

	@Test
	public void appMessagesShowWithinTheirDatesAndVersionBounds() throws Exception {
		TestApp.serveCopy(tmp);
		TestApp.launchAccepted();
		ProtocolStore store = ProtocolStore.getInstance();
		// Version bounds are set relative to the app's own version code: a bound equal to it
		// passes, and one step past it fails.
		int v = store.appVersionCode;
		String yesterday = day(-1), today = day(0), tomorrow = day(1);
		store.messages = new ArrayList<>();
		// Only three of these should show. A message starting today shows, but one starting
		// tomorrow does not. One that expires today is already hidden, and so is one not flagged
		// for Android. A minimum of v+1 or a maximum of v-1 excludes the message. A target set
		// that is not downloaded (ID 1 here) or not listed (99) hides it.
		message("from today", today, tomorrow, true, null, null, null);
		message("starts tomorrow", tomorrow, "2099-12-31", true, null, null, null);
		message("expired today", yesterday, today, true, null, null, null);
		message("not for android", yesterday, tomorrow, false, null, null, null);
		message("at the minimum", yesterday, tomorrow, true, v, null, null);
		message("below the minimum", yesterday, tomorrow, true, v + 1, null, null);
		message("at the maximum", yesterday, tomorrow, true, null, v, null);
		message("above the maximum", yesterday, tomorrow, true, null, v - 1, null);
		message("set not downloaded", yesterday, tomorrow, true, null, null, 1);
		message("set not listed", yesterday, tomorrow, true, null, null, 99);
		store.showMessages();
		AppStart.settle();
		// Each shown message adds "Message", its text, "Ignore" and "OK", in the order the
		// messages were added.
		assertEquals("Message\nfrom today\nIgnore\nOK\nMessage\nat the minimum\nIgnore\nOK\nMessage\nat the maximum\nIgnore\nOK\n", TestApp.closeDialogs());
	}

	/** The activity goes to the background and comes back, as Android calls it. */
	static void comeBack(TabsFragmentActivity activity) {
		// The callbacks run in the order Android uses for an activity returning from the
		// background; the settle afterwards runs any work they posted.
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		i.callActivityOnPause(activity);
		i.callActivityOnStop(activity);
		i.callActivityOnRestart(activity);
		i.callActivityOnStart(activity);
		i.callActivityOnResume(activity);
		AppStart.settle();
	}

	static void lastSync(Calendar c) throws Exception {
		// lastSyncTime is private, so it is written by reflection; null is allowed.
		Field f = ProtocolStore.class.getDeclaredField("lastSyncTime");
		f.setAccessible(true);
		f.set(ProtocolStore.getInstance(), c);
	}

	private static long indexRequests(File log) throws Exception {
		// Counts request lines for the index endpoint only; other requests in the log are ignored.
		return Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("/getIndexDB.php")).count();
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// Formats in the default time zone as year-month-day, the form the message date keys use.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static void message(String text, String date, String expires, boolean android, Integer min, Integer max, Integer set) {
		HashMap<String, Object> m = new HashMap<>();
		m.put("message", text);
		m.put("date", date);
		m.put("expiredate", expires);
		m.put("android", android);
		// Absent bounds and targets are left out of the map instead of being stored as null.
		if (min != null) m.put("minVersionCodeForAndroid", min);
		if (max != null) m.put("maxVersionCodeForAndroid", max);
		if (set != null) m.put("targetSet", set);
		ProtocolStore.getInstance().messages.add(m);
	}
}
