/*
 * Checks that Settings' Update downloads a new version of a set whose served PDF has changed, but
 * fetches only that one file and copies the rest from the installed set. It serves a copy of the
 * server data, installs the county set, appends to cardiac.pdf on the server and clears the
 * request log. It then runs the update through its dialogs and checks the log and the stored
 * files.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Settings, Update: a changed set is offered and downloaded; unchanged files are copied. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updateCopiesUnchangedFiles() throws Exception {
		File data = TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		int oldPk = Util.requireActiveProtocol().primaryKey;
		// The true argument appends, so the content changes and this becomes the only changed
		// file.
		FileUtils.writeStringToFile(new File(data, "sets/1/files/cardiac.pdf"), "% revised\n", StandardCharsets.UTF_8, true);
		// With the log gone, everything it later holds comes from the update.
		new File(data, "requests.log").delete();

		activity.findViewById(R.id.updateButton).performClick();
		AppStart.settle();
		TestApp.answer("OK"); // the refresh's notice: Update Available
		assertTrue(TestApp.topText(), TestApp.topText().startsWith("An update for San Juan County EMS is available. Download it now?"));
		TestApp.answer("Yes");

		ProtocolSet set = Util.requireActiveProtocol();
		// A new primary key shows that a new set version was installed.
		assertNotEquals(oldPk, set.primaryKey);
		String log = FileUtils.readFileToString(new File(data, "requests.log"), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("/getTocDB.php?setPK=" + set.primaryKey));
		// Splitting on "/files/" gives one more piece than there are matches, so exactly one file
		// was requested.
		assertEquals(log, 1, log.split("/files/").length - 1);
		assertTrue(log, log.contains("/files/1/cardiac.pdf"));
		// Each file, whether downloaded or copied, must match the server's bytes.
		for (String name : new String[]{"cardiac.pdf", "airway.pdf", "controlled.pdf", "heart.png", "airway.png"})
			assertTrue(name, FileUtils.contentEquals(new File(data, "sets/1/files/" + name), Util.getStorageFile(set.getDataPath() + name, set.storageLocation)));
		// The set is restricted and still locked, so the updated set asks for its password as well.
		String shown = TestApp.closeDialogs();
		assertTrue(shown, shown.contains("Restricted Content"));
	}
}
