/*
 * Drives the receipt acknowledgment form end to end under Robolectric. A copy of the stub data is
 * served with the useDB key removed from its index, the county set is added, and dialogs are
 * answered until the acknowledgment form is on top. The test then covers four cases: the
 * not-a-provider path, which records the acknowledgment without any post; live validation, which
 * colours a bad certification red and keeps Submit disabled; a failed post, reported by a message;
 * and a successful post, whose request is read back from the stub's received.log. The helpers
 * submit, fill and type all act on the topmost dialog, so the form must still be on top when they
 * run.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The receipt acknowledgment form of a set without accounts (ProtocolTask). */
@RunWith(RobolectricTestRunner.class)
public class ReceiptFormTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formValidatesLiveAndIsKeptLocallyOrPostedToTheCaptureService() throws Exception {
		File data = TestApp.serveCopy(tmp);
		File index = new File(data, "index.plist");
		// The index file is edited on disk before launch, so the app reads the version without
		// useDB from its first start.
		FileUtils.writeStringToFile(index, FileUtils.readFileToString(index, StandardCharsets.UTF_8)
				.replace("<key>useDB</key><true/>", ""), StandardCharsets.UTF_8);
		TabsFragmentActivity activity = TestApp.launchAccepted();
		TestApp.addCountySet(activity);
		// Each dialog that comes up before the form is answered: Restricted Content prompts get
		// Cancel and every other dialog gets OK.
		while (!TestApp.topText().startsWith("Acknowledgement of Receipt"))
			TestApp.answer(TestApp.topText().startsWith("Restricted Content") ? "Cancel" : "OK");
		ProtocolSet set = Util.requireActiveProtocol();

		// Not a provider: the other fields are switched off, and the acknowledgment is only kept here.
		View form = AppStart.top().getWindow().getDecorView();
		// An empty form starts with Submit disabled.
		assertFalse(submit().isEnabled());
		// A field without a keyboard of its own keeps the text keyboard.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) form.findViewWithTag("name")).getInputType() & InputType.TYPE_MASK_CLASS);
		((CheckBox) form.findViewWithTag("notProvider")).setChecked(true);
		assertTrue(submit().isEnabled());
		// Checking notProvider is enough to enable Submit, and it also disables the name field.
		assertFalse(form.findViewWithTag("name").isEnabled());
		TestApp.answer("Submit");
		assertTrue(set.isAcknowledged());
		// No received.log means nothing reached the stub's capture endpoint.
		assertFalse(new File(data, "received.log").exists());

		activity.findViewById(R.id.helpButton).performClick();
		TestApp.choose("Reacknowledge Receipt");
		form = AppStart.top().getWindow().getDecorView();
		int red = ContextCompat.getColor(activity, R.color.red);
		// The type helper also asserts that Submit stays disabled, so a certification containing a
		// letter is both coloured red and blocked.
		type(form, "certification", "12a");
		assertEquals(red, ((EditText) form.findViewWithTag("certification")).getCurrentTextColor());
		fill(form);
		assertNotEquals(red, ((EditText) form.findViewWithTag("certification")).getCurrentTextColor());
		// A server error answered in plain text is reported as a failed acknowledgment.
		System.setProperty("stub.data", new File(tmp.getRoot(), "missing").getPath());
		TestApp.answer("Submit");
		// The failure dialog is polled for rather than read at once.
		AppStart.waitFor(() -> TestApp.topText().contains("Receipt could not be acknowledged."));
		TestApp.answer("OK");
		System.setProperty("stub.data", data.getPath());
		activity.findViewById(R.id.helpButton).performClick();
		TestApp.choose("Acknowledge Receipt");
		fill(AppStart.top().getWindow().getDecorView());
		TestApp.answer("Submit");

		assertTrue(TestApp.topText(), TestApp.topText().contains("Receipt acknowledged. Thank you."));
		String received = FileUtils.readFileToString(new File(data, "received.log"), StandardCharsets.UTF_8);
		assertTrue(received, received.startsWith("/sig/capture"));
		// The lowercase level typed into the form arrives uppercased in the posted JSON, next to
		// the agency name chosen from the spinner.
		assertTrue(received, received.contains("\"agency\":\"Farmington Fire\",\"level\":\"PARAMEDIC\""));
		assertTrue(received, received.contains("\"protocolID\":1"));
	}

	private static Button submit() {
		// Reads the positive button of whatever dialog is topmost, so it only makes sense while
		// the form is that dialog.
		return ((AlertDialog) AppStart.top()).getButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** Fills the form in as a paramedic of Farmington Fire; Submit is enabled only once the agency is picked. */
	private static void fill(View form) {
		type(form, "name", "Pat Medic");
		type(form, "certification", "123456");
		type(form, "email", "pat@ems.example");
		type(form, "level", "paramedic");
		((Spinner) form.findViewWithTag("agency")).setSelection(2);
		// Settling lets the form re-validate after the spinner choice. Only then may Submit become
		// enabled, because every earlier type call asserted that it was still disabled.
		AppStart.settle();
		assertTrue(submit().isEnabled());
	}

	private static void type(View form, String id, String text) {
		((EditText) form.findViewWithTag(id)).setText(text);
		// Each call settles and then requires Submit to still be disabled. So a call must leave
		// the form incomplete: in fill the agency is picked last for this reason.
		AppStart.settle();
		assertFalse(id, submit().isEnabled());
	}
}
