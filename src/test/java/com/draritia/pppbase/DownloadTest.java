/*
 * Adds the county set and checks the full download: the set is active and downloaded, a protocol
 * PDF exists in its storage, a progress dialog appeared, and the request log names its table of
 * contents and files. A second case renumbers set 1 in the index first and expects the add to be
 * refused with no set active.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Settings, Add: the county set downloaded through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countySetDownloadsAndIsSelected() throws Exception {
		File data = TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.launchAccepted();
		TestApp.addCountySet(activity);

		ProtocolSet set = Util.requireActiveProtocol();
		assertEquals(1, set.protocolId);
		assertTrue(set.downloaded);
		assertTrue(Util.getStorageFile(set.getDataPath() + "cardiac.pdf", set.storageLocation).isFile());
		boolean progressShown = false;
		// The progress dialog is gone by now, so every dialog shown during the test is scanned,
		// not only those still showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			progressShown |= d instanceof ProgressDialog;
		assertTrue(progressShown);
		String log = FileUtils.readFileToString(new File(data, "requests.log"), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("/getTocDB.php?setPK=" + set.primaryKey));
		assertTrue(log, log.contains("/files/1/controlled.pdf"));
		// The download ends with the set's queued alert among the dialogs.
		assertTrue(TestApp.closeDialogs().contains("the Cardiac Arrest protocol has been revised."));
	}

	@Test
	public void aSetTheNewIndexNoLongerListsIsReportedAndNotDownloaded() throws Exception {
		File data = TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.launchAccepted();
		File index = new File(data, "index.plist");
		// Renumbering the ID from 1 to 3 leaves set 1 out of the index the add reads, so the app
		// must report it unavailable.
		FileUtils.writeStringToFile(index, FileUtils.readFileToString(index, StandardCharsets.UTF_8)
				.replace("<key>ID</key><integer>1</integer>", "<key>ID</key><integer>3</integer>"), StandardCharsets.UTF_8);
		TestApp.addCountySet(activity);

		assertTrue(TestApp.topText(), TestApp.topText().contains("This protocol cannot be downloaded right now. It is temporarily unavailable."));
		assertNull(Util.getActiveProtocol());
	}
}
