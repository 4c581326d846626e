/*
 * Edits the served table of contents so that airway.pdf carries a hash its contents fail, then
 * adds the county set and checks the outcome. The request log must show the file fetched exactly
 * twice. The top dialog must report a network error naming the bad MD5, and no set may be left
 * active or marked downloaded.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Settings, Add when a file's MD5 does not match the table of contents. */
@RunWith(RobolectricTestRunner.class)
public class BadMd5Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileWithWrongMd5IsFetchedTwiceThenFailsWithNetworkError() throws Exception {
		File data = TestApp.serveCopy(tmp);
		File toc = new File(data, "sets/1/toc.plist");
		// The hash entry is inserted right after the airway.pdf placeholder, so it belongs to that
		// file's entry.
		FileUtils.writeStringToFile(toc, FileUtils.readFileToString(toc, StandardCharsets.UTF_8).replace("{{file:airway.pdf}}",
				"{{file:airway.pdf}}<key>hash</key><string>00000000000000000000000000000000</string>"), StandardCharsets.UTF_8);
		TabsFragmentActivity activity = TestApp.launchAccepted();
		TestApp.addCountySet(activity);

		String log = FileUtils.readFileToString(new File(data, "requests.log"), StandardCharsets.UTF_8);
		// Counts occurrences: a log holding the path twice splits into 3 parts, giving 2, and
		// limit -1 keeps trailing empty parts so a log ending in the path still counts.
		assertEquals(log, 2, log.split("/files/1/airway.pdf", -1).length - 1);
		String text = TestApp.topText();
		assertTrue(text, text.startsWith("Network Error\nA network error occurred. Please try again.\n\nDetails: Bad md5 for filename airway.pdf"));
		assertNull(Util.getActiveProtocol());
		assertFalse(Util.findProtocolById(1).downloaded);
	}
}
