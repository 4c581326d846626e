package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** With an account: the receipt acknowledgment and the download log posted to the account API (the server's received.log). */
@RunWith(RobolectricTestRunner.class)
public class AccountLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What the account API received (the server's received.log). */
	private static String received(File data) {
		File log = new File(data, "received.log");
		try {
			return log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Launch, sign in as medic, Settings Add downloads the county set; its alerts read, "Acknowledge Receipt" on top. */
	private static TabsFragmentActivity downloadSignedIn() {
		TabsFragmentActivity activity = TestApp.launchAccepted();
		AccountTest.signIn(activity, "medic", "secret");
		TestApp.addCountySet(activity);
		while (TestApp.topText().startsWith("Alert\n")) TestApp.answer("OK");
		return activity;
	}

	/** Types medic's password into "Acknowledge Receipt" on top and taps Submit. */
	private static void submitAcknowledgment() {
		((EditText) AppStart.top().findViewById(R.id.passwordText)).setText("secret");
		TestApp.answer("Submit");
	}

	/** Help, My Account...: the status asks for the acknowledgment; its button opens the acknowledgment. */
	private static void acknowledgeFromMyAccount(TabsFragmentActivity activity) {
		TestApp.menu(activity, R.id.helpButton, "My Account...");
		assertTrue(AppStart.screen(activity), AppStart.screen(activity).contains("Acknowledgment of receipt required"));
		AccountNavigator account = (AccountNavigator) activity.getSupportFragmentManager().findFragmentByTag("userAccountView");
		account.rootView.findViewById(R.id.protocolStatusButton).performClick();
		AppStart.settle();
	}

	@Test
	public void acknowledgmentWithCredentialsAndTheDownloadLogReachTheAccountApi() throws Exception {
		File data = TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = downloadSignedIn();
		assertTrue(TestApp.topText(), TestApp.topText().startsWith("Acknowledge Receipt\n"));
		String pk = String.valueOf(Util.requireActiveProtocol().primaryKey);
		assertTrue(received(data), received(data).contains("/api/v1/set_download_log/ medic {\"set\":\"" + pk + "\",\"delayed_log\":\"false\""));

		// Later leaves the receipt unacknowledged (its message used to throw); My Account asks for it,
		// also after Later on its own status button (the dismissed My Account's status refresh used to throw).
		TestApp.answer("Later");
		acknowledgeFromMyAccount(activity);
		TestApp.answer("Later");
		assertTrue(TestApp.topText(), TestApp.topText().contains("Receipt could not be acknowledged."));
		TestApp.answer("OK");
		acknowledgeFromMyAccount(activity);
		submitAcknowledgment();

		assertTrue(received(data), received(data).contains("/api/v1/set_acknowledgment_log/ medic {\"set\":\"11\"}"));
		assertFalse(UserAccount.needsAcknowledgment(Util.getActiveProtocol()));
		String told = TestApp.closeDialogs();
		assertTrue(told, told.contains("Receipt could not be acknowledged.") && told.contains("Receipt acknowledged. Thank you."));
	}

	@Test
	public void acknowledgmentSubmittedDuringTheDownloadLeavesTheSetListedAndTheActivityRecreatable() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = downloadSignedIn();
		submitAcknowledgment();
		String told = TestApp.closeDialogs();
		assertTrue(told, told.contains("Receipt acknowledged. Thank you."));
		// The continuation runs on the UI thread: the downloaded set's row is laid out, and a recreate does not throw.
		assertEquals(1, ProtocolStore.getInstance().settingsPanel.getListView().getChildCount());
		activity.recreate();
	}

	@Test
	public void updateAskingANewAcknowledgmentTakesTheSubmitWithoutFailing() throws Exception {
		File data = TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = downloadSignedIn();
		submitAcknowledgment();
		TestApp.closeDialogs();
		File index = new File(data, "index.plist");
		FileUtils.writeStringToFile(index, FileUtils.readFileToString(index, StandardCharsets.UTF_8)
				.replace("<key>acknowledgmentSetID</key><integer>11</integer>", "<key>acknowledgmentSetID</key><integer>12</integer>"), StandardCharsets.UTF_8);

		activity.findViewById(R.id.updateButton).performClick();
		AppStart.waitFor(() -> TestApp.topText().startsWith("Acknowledge Receipt\n"));
		submitAcknowledgment();
		String told = TestApp.closeDialogs();
		assertTrue(told, told.contains("Receipt acknowledged. Thank you.") && !told.contains("Failed"));
		assertTrue(received(data), received(data).contains("/api/v1/set_acknowledgment_log/ medic {\"set\":\"12\"}"));
	}

	@Test
	public void downloadLogQueuedWhileSignedOutIsPostedForAVerifiedUser() throws Exception {
		File data = TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		AccountTest.signIn(activity, "medic", "secret");
		assertFalse(received(data), received(data).contains("set_download_log"));

		activity.recreate();
		String pk = String.valueOf(Util.requireActiveProtocol().primaryKey);
		AppStart.waitFor(() -> received(data).contains("/api/v1/set_download_log/ medic {\"set\":\"" + pk + "\",\"delayed_log\":\"true\""));
	}
}
