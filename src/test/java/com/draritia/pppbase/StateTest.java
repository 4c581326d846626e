/*
 * Tests persistence through state.plist, and the plist writer and reader. Three tests install the
 * county set and stop the activity the way Android closes the app. They then relaunch with
 * stub.data pointed at an empty folder, so any restored state can only come from the file. Between
 * them they check that a half-written .new file is ignored, that a legacy state with appVersion
 * and restrictedMD5 is upgraded onto the active set, and that a chosen set replaces the target set
 * without leaving a duplicate. The last test round-trips a map through PlistWriter and
 * PropertyListHandler, and checks that an oversized number and a cancelled task both fail a read.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Instrumentation;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** state.plist written atomically and read back across a restart, with the legacy upgrades; the plist writer and reader. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stateIsWrittenAtomicallyAndReadBackAfterARestart() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		Util.setDebugMode(Util.getDebugModeDebug());
		// The dev-server menu item is only offered in debug mode; debug mode is switched off again
		// before the stop, so only the server choice carries over.
		TestApp.menu(activity, R.id.helpButton, "DEBUG: Use Dev Server");
		Util.setDebugMode(Util.getDebugModeNone());
		stop(activity);
		// A write cut short leaves state.plist.new behind; the last whole state is read.
		Files.write(new File(activity.getFileStreamPath("state.plist") + ".new").toPath(), "<plist".getBytes());
		// With no index served, all that follows comes from state.plist.
		File offline = tmp.newFolder("offline");
		System.setProperty("stub.data", offline.getPath());
		activity = AppStart.launch();
		AppStart.settle();
		String shown = TestApp.closeDialogs();
		// The terms were accepted before the stop, so they are not asked for again.
		assertFalse(shown, shown.contains("Terms of Service"));
		assertTrue(shown, shown.contains("Welcome!"));
		ProtocolStore store = ProtocolStore.getInstance();
		assertEquals(Arrays.asList("EMS", "FIRE"), store.categories);
		assertEquals(Arrays.asList("Emergency Medical Services", "Fire Service"), store.categoriesLong);
		assertEquals("Mesa County EMS", Util.findProtocolById(2).display);
		assertEquals(1, Util.requireActiveProtocol().protocolId);
		assertTrue(AppStart.screen(activity).contains("Adult Medical"));
		// The dev server chosen before the stop is restored from state, and the next request is
		// logged in the offline folder with that server as a parameter.
		assertEquals("https://api.dev.protocols.example/", store.useServer);
		assertTrue(new String(Files.readAllBytes(new File(offline, "requests.log").toPath())).contains("&server=api.dev.protocols.example"));
	}

	@Test
	public void legacyStateCarriesTheRestrictedPasswordToTheChosenSet() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		// The test starts from a set whose hash is not this one, so a match after relaunch can
		// only come from the legacy key.
		String md5 = Util.md5Hash("secret");
		assertNotEquals(md5, Util.requireActiveProtocol().dataStore.passwordHash);
		stop(activity);
		File state = activity.getFileStreamPath("state.plist");
		PropertyListHandler saved = new PropertyListHandler(null);
		assertTrue(saved.readFile(state));
		// The root of state.plist is a dictionary, hence the unchecked cast.
		HashMap<String, Object> root = (HashMap<String, Object>) saved.root;
		// An old appVersion marks the file as legacy state, which triggers the upgrade on the next
		// launch; afterwards the store's version code is 20.
		root.put("appVersion", 10500);
		root.put("restrictedMD5", md5);
		// The file is overwritten in place, not through the .new file.
		try (FileOutputStream out = new FileOutputStream(state)) {
			PlistWriter.writePlist(root, out);
		}
		AppStart.launch();
		AppStart.settle();
		TestApp.closeDialogs();
		assertEquals(md5, Util.requireActiveProtocol().dataStore.passwordHash);
		// After the upgrade, the initial restricted-content prompt returns true.
		assertTrue(Util.promptPassword(R.string.restrictedContentPromptInitial));
		assertEquals(20, ProtocolStore.getInstance().appVersionCode);
	}

	@Test
	public void aChosenSetOtherThanTheTargetTakesTheTargetsPlaceOnce() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		ListView others = Robolectric.buildActivity(AddProtocolActivity.class).setup().get().getListView();
		// Row 0 of the add list is set 2. Picking it brings up its own terms and a download
		// confirmation, which are answered in turn.
		others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
		AppStart.settle();
		TestApp.answer("I Accept");
		TestApp.answer("Download");
		TestApp.closeDialogs();
		ProtocolSet chosen = Util.requireActiveProtocol();
		assertEquals(2, chosen.protocolId);
		System.setProperty("stub.data", tmp.newFolder("offline").getPath());
		restart(activity);
		TestApp.closeDialogs();
		// After the restart only one entry with ID 1 exists, and the chosen set (display name from
		// set 2) stays active.
		assertEquals(1, ProtocolStore.getInstance().getProtocolSets().stream().filter(s -> s.protocolId == 1).count());
		assertEquals("Mesa County EMS", Util.requireActiveProtocol().display);
	}

	@Test
	public void plistRoundTripAndACancelledParse() throws Exception {
		// An activity that is built but not started is enough for the store to exist; no launch is
		// needed to parse plists.
		ProtocolStore.initialize(Robolectric.buildActivity(TabsFragmentActivity.class).get());
		HashMap<String, Object> inner = new HashMap<>();
		inner.put("off", false);
		inner.put("n", -7);
		inner.put("empty", "");
		HashMap<String, Object> root = new HashMap<>();
		// The list mixes XML special characters (including text that already looks like an
		// entity), a nested dictionary, an empty array and a boolean. Together with the tab,
		// newline and edge spaces in text below, the read-back shows that each comes through
		// unchanged.
		root.put("list", new ArrayList<>(Arrays.asList("a & b <c> \"d\" 'e' &amp;", inner, new ArrayList<>(), true)));
		root.put("text", "  two\tlines\nkept  ");
		// A ValueSupplier is written as the value it supplies. So root gets a plain 5 before the
		// comparison, since reading back yields that.
		root.put("supplied", (ValueSupplier) () -> 5);
		File file = tmp.newFile("round.plist");
		try (FileOutputStream out = new FileOutputStream(file)) {
			PlistWriter.writePlist(root, out);
		}
		PropertyListHandler read = new PropertyListHandler(null);
		assertTrue(read.readFile(file));
		root.put("supplied", 5);
		assertEquals(root, read.root);
		// A number beyond the int range fails the parse like any malformed plist.
		File numbers = tmp.newFile("numbers.plist");
		// 4294967296 is 2^32, well past the int range.
		Files.write(numbers.toPath(), "<plist version=\"1.0\"><array><integer>4294967296</integer></array></plist>".getBytes());
		assertFalse(new PropertyListHandler(null).readFile(numbers));

		// The task is cancelled before the parse, and its callback fails the test if it is ever
		// called. The read returns false and leaves root null.
		PlistLoadTask task = new PlistLoadTask((t, handler) -> fail());
		task.cancel(false);
		PropertyListHandler cancelled = new PropertyListHandler(task);
		assertFalse(cancelled.readFile(file));
		assertNull(cancelled.root);
	}

	/** The activity is paused, stopped and destroyed, as Android does when the app is closed. */
	static void stop(TabsFragmentActivity activity) {
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		i.callActivityOnPause(activity);
		i.callActivityOnStop(activity);
		i.callActivityOnDestroy(activity);
	}

	/** The app is closed and started again; returns the new activity, settled. */
	static TabsFragmentActivity restart(TabsFragmentActivity activity) {
		// The new activity comes from AppStart.launch, not from the one passed in.
		stop(activity);
		TabsFragmentActivity started = AppStart.launch();
		AppStart.settle();
		return started;
	}
}
