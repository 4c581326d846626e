/*
 * Exercises the Help and E-mail menus of the Settings tab through the helpers at the end, which
 * open a menu, read its labels and collect the intents the app starts. The Help test also switches
 * through debug, beta and normal modes, checking which entries each mode shows and what the debug
 * entries change in ProtocolStore. The E-mail tests start from a corrupt state file to reach the
 * debug e-mail, then check each mail's recipients and subject. Report Outdated Protocol is
 * answered in turn for a series of set flags. Each sent() call consumes one started intent, so the
 * order of menu choices and sent() calls matters.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Help and E-mail menus of the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpMenu() throws Exception {
		// The request log lets the test count table-of-contents requests later.
		File log = new File(TestApp.serveCopy(tmp), "requests.log");
		TabsFragmentActivity activity = TestApp.withCountySet();
		ProtocolStore store = ProtocolStore.getInstance();
		// The first listing has no DEBUG or BETA entries; items leaves the menu open, hence the
		// dismiss.
		assertEquals(Arrays.asList("Sign in...", "Read App Messages", "Visit Website", "Terms of Service (Website)",
				"Copyright Notices (Website)", "Downloading Updates", "Delete Protocol"), items(activity, R.id.helpButton));
		AppStart.top().dismiss();
		TestApp.menu(activity, R.id.helpButton, "Read App Messages");
		String read = TestApp.closeDialogs();
		assertTrue(read, read.contains("Welcome!") && read.contains("please review the Cardiac Arrest protocol."));
		TestApp.menu(activity, R.id.helpButton, "Visit Website");
		assertEquals("https://www.protocols.example", shadowOf(activity).getNextStartedActivity().getDataString());
		TestApp.menu(activity, R.id.helpButton, "Terms of Service (Website)");
		assertEquals("https://www.protocols.example/terms", shadowOf(activity).getNextStartedActivity().getDataString());
		TestApp.menu(activity, R.id.helpButton, "Copyright Notices (Website)");
		assertEquals("https://www.protocols.example/copyright", shadowOf(activity).getNextStartedActivity().getDataString());
		TestApp.menu(activity, R.id.helpButton, "Downloading Updates");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tap the Update button"));

		// Switching to debug mode is what adds the DEBUG entries chosen below.
		Util.setDebugMode(Util.getDebugModeDebug()); // what a debug build starts in
		TestApp.menu(activity, R.id.helpButton, "DEBUG: Toggle Gridlines");
		assertTrue(store.showGridlines);
		TestApp.menu(activity, R.id.helpButton, "DEBUG: SetDPI");
		((EditText) shadowOf((AlertDialog) AppStart.top()).getView()).setText("200");
		TestApp.answer("Set");
		assertEquals(200, store.screenDensity);
		// Counted before Force update so the check after it expects exactly one more request, e.g.
		// 1 before and 2 after, with set 1 still active.
		long tocs = Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("/getTocDB.php")).count();
		TestApp.menu(activity, R.id.helpButton, "DEBUG: Force update");
		AppStart.settle();
		TestApp.closeDialogs();
		assertEquals(tocs + 1, Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("/getTocDB.php")).count());
		assertEquals(1, Util.requireActiveProtocol().protocolId);
		TestApp.menu(activity, R.id.helpButton, "DEBUG: Use Dev Server");
		// Each server choice changes the Protocols list background; Live restores
		// chapter_background and puts the live URL in useServer.
		assertEquals(activity.getColor(R.color.yellow), protocolsBackground(activity));
		TestApp.menu(activity, R.id.helpButton, "DEBUG: Use Live Server");
		assertEquals("https://api.protocols.example/", store.useServer);
		assertEquals(activity.getColor(R.color.chapter_background), protocolsBackground(activity));
		// Beta mode keeps the switch back to None but hides the DEBUG entries such as Force
		// update.
		TestApp.menu(activity, R.id.helpButton, "BETA: Set DebugMode to Beta");
		List<String> beta = items(activity, R.id.helpButton);
		AppStart.top().dismiss();
		assertTrue(beta.toString(), beta.contains("BETA: Set DebugMode to None") && !beta.contains("DEBUG: Force update"));
		TestApp.menu(activity, R.id.helpButton, "BETA: Set DebugMode to None");
		assertFalse(items(activity, R.id.helpButton).contains("BETA: Set DebugMode to Beta"));
		AppStart.top().dismiss();
	}

	@Test
	public void emailMenu() throws Exception {
		TestApp.serveCopy(tmp);
		// Written before launch, unparseable state raises an Error dialog with an include-debug
		// option and an E-Mail button.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "state.plist").toPath(), "corrupt".getBytes());
		TabsFragmentActivity activity = AppStart.launch();
		TestApp.acceptTerms();
		String error = TestApp.topText();
		assertTrue(error, error.startsWith("Error\n") && error.contains("State is corrupted. Resetting app data.\nInclude debug information\nE-Mail\nOK\n"));
		((LinearLayout) shadowOf((AlertDialog) AppStart.top()).getView()).getChildAt(0).performClick();
		TestApp.answer("E-Mail");
		Intent mail = sent(activity);
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Please leave the following debug information"));
		while (TestApp.topText().startsWith("Message")) TestApp.answer("OK");
		TestApp.answer("No");

		assertEquals(Arrays.asList("Share This App", "Ask a Question", "Report a Bug"), items(activity, R.id.emailButton));
		AppStart.top().dismiss();
		TestApp.menu(activity, R.id.emailButton, "Share This App");
		mail = sent(activity);
		// Share leaves the recipient list unset, while Ask a Question fills it and adds the
		// version to the body.
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("San Juan County EMS Protocols app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		TestApp.menu(activity, R.id.emailButton, "Ask a Question");
		mail = sent(activity);
		assertArrayEquals(new String[]{"support@protocols.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("A question regarding San Juan County EMS Protocols", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("VERSION: 1.0"));
		TestApp.menu(activity, R.id.emailButton, "Report a Bug");
		assertEquals("San Juan County EMS Protocols bug report", sent(activity).getStringExtra(Intent.EXTRA_SUBJECT));

		// With set 1 added and its update known, Report Outdated answers from that update instead
		// of asking.
		TestApp.addCountySet(activity);
		TestApp.closeDialogs();
		TestApp.menu(activity, R.id.emailButton, "Report Outdated Protocol");
		assertEquals("Report Outdated Protocol\nAn update for San Juan County EMS is already known:\n\nCardiac Arrest revised.\nOK\n", TestApp.topText());
		TestApp.answer("OK");
	}

	@Test
	public void reportOutdatedIsAnsweredByTheSetsStateInOrder() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		ProtocolSet set = Util.requireActiveProtocol();
		// Clearing the known update makes the menu ask the user instead.
		set.updateInformation = null;
		TestApp.menu(activity, R.id.emailButton, "Report Outdated Protocol");
		assertEquals("Report Outdated Protocol\nDo you believe that the protocol for San Juan County EMS is out of date?\nNo\nYes\n", TestApp.topText());
		TestApp.answer("Yes");
		assertEquals("Update Request: San Juan County EMS", sent(activity).getStringExtra(Intent.EXTRA_SUBJECT));
		// The flags below are never cleared, so each step shows the newly set condition outranking
		// all before it: discontinued over update available over outdated over an unchecked list.
		RefreshTest.lastSync(null);
		assertEquals("The protocol list has not been checked recently. Please tap Update, then try again.", report(activity));
		set.outdated = true;
		assertEquals("A newer version of San Juan County EMS is known but is not available yet.", report(activity));
		set.updateAvailable = true;
		assertEquals("An update for San Juan County EMS is available. Tap Update in Settings to download it.", report(activity));
		set.discontinued = true;
		assertEquals("San Juan County EMS has been discontinued and will no longer be updated.", report(activity));
	}

	/** The Protocols tab's list background, which marks the server in use. */
	private static int protocolsBackground(TabsFragmentActivity activity) {
		// The tab is selected and settled first so that the list read is the Protocols one; its
		// background must be a ColorDrawable for the cast.
		activity.selectTab("Protocols");
		AppStart.settle();
		return ((ColorDrawable) activity.findViewById(android.R.id.list).getBackground()).getColor();
	}

	/** Report Outdated Protocol; returns the answer's message (its first line), the answer closed. */
	private static String report(TabsFragmentActivity activity) {
		TestApp.menu(activity, R.id.emailButton, "Report Outdated Protocol");
		return TestApp.closeDialogs().split("\n")[1];
	}

	/** The e-mail the app handed to the chooser. */
	private static Intent sent(TabsFragmentActivity activity) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk the started
		// activities in order; the app wraps its e-mail in a chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}


	/** Opens the menu of this Settings button; returns its labels, the menu left open. */
	static List<String> items(TabsFragmentActivity activity, int button) {
		// Both buttons live on the Settings tab; the dialog on top after the click is taken as the
		// menu.
		activity.selectTab("Settings");
		activity.findViewById(button).performClick();
		ListView list = ((AlertDialog) AppStart.top()).getListView();
		List<String> items = new ArrayList<>();
		// getCount and getItemAtPosition ask the adapter, so entries outside the visible rows are
		// listed too.
		for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString());
		return items;
	}
}
