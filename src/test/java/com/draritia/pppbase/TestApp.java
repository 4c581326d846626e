package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** Test support: the stand-in server's data, the dialogs on screen, and the app brought to a set downloaded through its own flows. */
public final class TestApp {
	private TestApp() {
	}

	/** Copies stubs/server-data (without the server's logs) into a new temp folder and points the stand-in server at it; returns the copy. */
	public static File serveCopy(TemporaryFolder tmp) throws IOException {
		File copy = tmp.newFolder("server-data");
		FileUtils.copyDirectory(new File("stubs/server-data"), copy, f -> !f.getName().endsWith(".log"));
		System.setProperty("stub.data", copy.getAbsolutePath());
		return copy;
	}


	/** The text of the top dialog (title, message, buttons), "" if none. */
	public static String topText() {
		Dialog d = AppStart.top();
		if (d == null) return "";
		StringBuilder s = new StringBuilder();
		AppStart.texts(d.getWindow().getDecorView(), s);
		return s.toString();
	}


	/** Taps the top dialog's button with this text (it must be there and enabled), then settles. */
	public static void answer(String buttonText) {
		Dialog d = AppStart.top();
		assertNotNull("no dialog for " + buttonText, d);
		for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
			Button b = ((AlertDialog) d).getButton(which);
			if (b != null && b.getVisibility() == android.view.View.VISIBLE && buttonText.contentEquals(b.getText())) {
				assertTrue(buttonText + " is disabled", b.isEnabled());
				b.performClick();
				AppStart.settle();
				return;
			}
		}
		throw new AssertionError("no button " + buttonText + " in:\n" + topText());
	}

	/** Waits for the terms on top; "I Accept" is disabled until 3 s have passed, then tapped. */
	public static void acceptTerms() {
		AppStart.waitFor(() -> topText().startsWith("Terms of Service"));
		Button accept = ((AlertDialog) AppStart.top()).getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse("I Accept enabled at once", accept.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		answer("I Accept");
	}

	/** Launches the app, accepts the terms and answers the start's dialogs (app message OK, Add Protocol No). */
	public static TabsFragmentActivity launchAccepted() {
		TabsFragmentActivity activity = AppStart.launch();
		acceptTerms();
		while (topText().startsWith("Message")) answer("OK");
		if (topText().startsWith("Add Protocol")) answer("No");
		return activity;
	}

	/** Settings, Add on the launched app: terms, size warning, download; returns once the download has ended. */
	public static void addCountySet(TabsFragmentActivity activity) {
		activity.findViewById(R.id.addButton).performClick();
		AppStart.settle();
		answer("I Accept");
		assertTrue(topText(), topText().startsWith("Large Download"));
		answer("Download");
	}

	/** Launch, accept the terms, Settings Add, download the county set (ID 1), selected; its alerts read, the password prompt cancelled; settled. */
	public static TabsFragmentActivity withCountySet() {
		TabsFragmentActivity activity = launchAccepted();
		addCountySet(activity);
		assertEquals(Util.getTargetIdentifier(), Util.requireActiveProtocol().protocolId);
		closeDialogs();
		return activity;
	}

	/** Answers every dialog on top, OK to a message, Cancel to a prompt; returns their texts. */
	public static String closeDialogs() {
		StringBuilder all = new StringBuilder();
		for (Dialog d = AppStart.top(); d != null; d = AppStart.top()) {
			String text = topText();
			all.append(text);
			answer(text.contains("\nOK\n") && !text.startsWith("Restricted Content") ? "OK" : "Cancel");
		}
		return all.toString();
	}

	/** Taps the item with this text in the list dialog on top (a context menu or the Help menu). */
	static void choose(String item) {
		ListView items = ((AlertDialog) AppStart.top()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (item.contentEquals(items.getAdapter().getItem(i).toString())) {
				shadowOf(items).performItemClick(i);
				AppStart.settle();
				return;
			}
		throw new AssertionError("no " + item + " in:\n" + TestApp.topText());
	}

	/** Opens the menu of this Settings button (Help, E-Mail) and taps the item with this text. */
	static void menu(TabsFragmentActivity activity, int button, String item) {
		activity.selectTab("Settings");
		activity.findViewById(button).performClick();
		choose(item);
	}
}
