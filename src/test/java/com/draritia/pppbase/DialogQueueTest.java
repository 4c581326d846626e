/*
 * Drives the message queue raised by adding the county set: the Alert shows first and the Message
 * only after it is answered. Ignoring the alert records it on set 1 but not on set 2, and after a
 * restart only the unignored message comes back. Finally an empty state file written while the app
 * is stopped must lead, on relaunch, to a Fatal Error dialog with Quit and E-Mail buttons.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

/** Queued messages show one at a time; Ignore mutes one for its set, kept across a restart; the fatal error dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogQueueTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void messagesOneAtATimeIgnoreMutesOnePerSetAndTheFatalErrorDialog() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.launchAccepted();
		TestApp.addCountySet(activity);
		String alert = "San Juan County EMS: the Cardiac Arrest protocol has been revised.";
		// Exactly one of the two queued dialogs is showing at this point, and the text below shows
		// it is the alert.
		assertEquals(1, showing("Alert") + showing("Message"));
		assertEquals("Alert\n" + alert + "\nIgnore\nOK\n", TestApp.topText());
		// Ignore is recorded against set 1 only, as hasMessage checks below, and lets the queued
		// message come up next.
		TestApp.answer("Ignore");
		assertEquals("Message\nSan Juan County: please review the Cardiac Arrest protocol.\nIgnore\nOK\n", TestApp.topText());
		TestApp.answer("OK");
		TestApp.closeDialogs();
		assertTrue(Util.findProtocolById(1).hasMessage(R.string.alertSubject, alert));
		assertFalse(Util.findProtocolById(2).hasMessage(R.string.alertSubject, alert));

		activity = StateTest.restart(activity);
		String shown = TestApp.closeDialogs();
		assertTrue(shown, shown.contains("please review the Cardiac Arrest protocol."));
		assertFalse(shown, shown.contains(alert));

		StateTest.stop(activity);
		// An empty dict, unlike the unparseable text the e-mail menu test writes, leads to the
		// Fatal Error dialog rather than the Error dialog.
		Files.write(activity.getFileStreamPath("state.plist").toPath(), "<plist version=\"1.0\"><dict/></plist>".getBytes());
		AppStart.launch();
		AppStart.settle();
		assertEquals(1, showing("Fatal Error"));
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && "Fatal Error".contentEquals(shadowOf((AlertDialog) d).getTitle())) {
				AlertDialog fatal = (AlertDialog) d;
				assertTrue(shadowOf(fatal).getMessage().toString().contains("State is corrupted. Resetting app data. Please re-launch."));
				assertEquals("Quit", fatal.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
				assertEquals("E-Mail", fatal.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			}
	}

	/**
	 * Counts dialogs still on screen with this title; getShownDialogs also returns dismissed ones,
	 * hence the isShowing check.
	 */
	private static int showing(String title) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) n++;
		return n;
	}
}
