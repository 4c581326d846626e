/*
 * Builds ProtocolSet objects straight from maps shaped like index entries, through the set helper,
 * and checks rules that need no download. These are how IndexListAdapter filters, groups and
 * orders sets into sections, and how a set derives its data path. They also cover how sets sort,
 * when checkForUpdate flags an update, and how checkGooglePlay tells that a set belongs in another
 * app. Dialogs raised by these calls are gathered after a settle and matched by their text.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The rules under the Settings list: its sections (IndexListAdapter), and ProtocolSet's data path, sort order, update check and app-store rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingsListSections() throws Exception {
		TestApp.serveCopy(tmp);
		TestApp.launchAccepted();
		// The RESCUE category is absent from the sections list below, and POLICE has no set.
		ProtocolSet zeta = set(3, "EMS", "Zeta", "2020-01-01", 0, "downloaded", true);
		ProtocolSet alpha = set(4, "EMS", "Alpha", "2020-01-01", 0, "downloaded", true);
		ProtocolSet fire = set(5, "FIRE", "Fire", "2020-01-01", 0, "downloaded", true);
		ProtocolSet later = set(6, "FIRE", "Later", "2020-01-01", 0);
		ProtocolSet gone = set(7, "FIRE", "Gone", "2020-01-01", 0, "discontinued", true);
		ProtocolSet rescue = set(8, "RESCUE", "Rescue", "2020-01-01", 0, "downloaded", true);
		ArrayList<ProtocolSet> sets = new ArrayList<>(Arrays.asList(zeta, alpha, fire, later, gone, rescue));
		ArrayList<String> sections = new ArrayList<>(Arrays.asList("EMS", "POLICE", "FIRE"));
		ArrayList<String> titles = new ArrayList<>(Arrays.asList("Emergency", "Police", "Fire"));

		IndexListAdapter downloaded = new IndexListAdapter(Util.getAppContext(), R.layout.checked_list_item, sets, sections, titles, IndexListAdapter.IndexListFlags.SHOW_DOWNLOADED);
		// Only sections with a shown set are returned, in the order of the sections list; POLICE
		// has none.
		assertArrayEquals(new Object[]{"EMS", "FIRE"}, downloaded.getSections());
		assertEquals(4, downloaded.getCount());
		// The set with the unknown category is placed first and reported by a dialog. EMS sets
		// follow sorted by county (Alpha before Zeta), then FIRE. The not-downloaded and
		// discontinued sets are left out, which gives a count of 4.
		assertEquals(Arrays.asList(rescue, alpha, zeta, fire), Arrays.asList(downloaded.getItem(0), downloaded.getItem(1), downloaded.getItem(2), downloaded.getItem(3)));
		// Position 3 (Fire) lies in section 1 (FIRE), and section 1 starts at position 3.
		assertEquals(1, downloaded.getSectionForPosition(3));
		assertEquals(3, downloaded.getPositionForSection(1));
		// A separately built set with the same fields, even without the downloaded flag, is found
		// at 3, so the lookup goes by equality rather than identity. A set not shown gives -1.
		assertEquals(3, downloaded.getPosition(set(5, "FIRE", "Fire", "2020-01-01", 0)));
		assertEquals(-1, downloaded.getPosition(later));
		AppStart.settle();
		assertTrue(TestApp.closeDialogs().contains("Invalid category for protocol ID 8"));

		IndexListAdapter toAdd = new IndexListAdapter(Util.getAppContext(), R.layout.checked_list_item, sets, sections, titles, IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED);
		// The not-downloaded view keeps only Later: the discontinued set is left out here too.
		assertArrayEquals(new Object[]{"FIRE"}, toAdd.getSections());
		assertEquals(1, toAdd.getCount());
		assertSame(later, toAdd.getItem(0));
	}

	@Test
	public void protocolSetDataPathSortOrderUpdateCheckAndAppStore() throws Exception {
		TestApp.serveCopy(tmp);
		TestApp.launchAccepted();
		// A nonzero pk gives sets/ and the pk. A pk of 0 with a directory gives that directory.
		// Otherwise the path is built from date, county and category. Example: "2020-01-02 03:04"
		// and "A B, C" with EMS become 2020_01_02_03_04_A_B__C__EMS/.
		assertEquals("sets/42/", set(9, "EMS", "A B, C", "2020-01-02 03:04", 42, "directory", "dir").getDataPath());
		assertEquals("dir/", set(9, "EMS", "A B, C", "2020-01-02 03:04", 0, "directory", "dir").getDataPath());
		assertEquals("2020_01_02_03_04_A_B__C__EMS/", set(9, "EMS", "A B, C", "2020-01-02 03:04", 0).getDataPath());

		ProtocolSet fireA = set(10, "FIRE", "A", "2020-01-01", 0), emsBNew = set(11, "EMS", "B", "2021-01-01", 0);
		ProtocolSet emsBOld = set(12, "EMS", "B", "2020-01-01", 0), emsA = set(13, "EMS", "A", "2022-01-01", 0);
		List<ProtocolSet> sorted = new ArrayList<>(Arrays.asList(fireA, emsBNew, emsBOld, emsA));
		Collections.sort(sorted);
		// Sorting is by category, then county, then older date first: EMS A dated 2022 still comes
		// before both EMS B sets.
		assertEquals(Arrays.asList(emsA, emsBOld, emsBNew, fireA), sorted);

		ProtocolSet local = set(14, "EMS", "A", "2020-01-01", 100, "downloaded", true);
		ProtocolStore.getInstance().getProtocolSets().add(local);
		// With a nonzero pk, only a higher pk counts as an update; a later date at the same pk
		// does not.
		local.checkForUpdate(set(14, "EMS", "A", "2021-01-01", 100));
		assertFalse(local.updateAvailable);
		local.checkForUpdate(set(14, "EMS", "A", "2020-01-01", 101));
		assertTrue(local.updateAvailable);
		// A discontinued server entry clears the flag even though its pk is higher.
		local.checkForUpdate(set(14, "EMS", "A", "2020-01-01", 101, "discontinued", true));
		assertFalse(local.updateAvailable);
		ProtocolSet byDate = set(15, "EMS", "A", "2020-01-01", 0, "downloaded", true);
		ProtocolStore.getInstance().getProtocolSets().add(byDate);
		// With pk 0 the dates decide: an older server date is not an update and a newer one is.
		byDate.checkForUpdate(set(15, "EMS", "A", "2019-01-01", 0));
		assertFalse(byDate.updateAvailable);
		byDate.checkForUpdate(set(15, "EMS", "A", "2021-01-01", 0));
		assertTrue(byDate.updateAvailable);
		ProtocolSet notDownloaded = set(16, "EMS", "A", "2020-01-01", 100);
		// A set that is not downloaded is never flagged, whatever the server pk.
		notDownloaded.checkForUpdate(set(16, "EMS", "A", "2020-01-01", 101));
		assertFalse(notDownloaded.updateAvailable);
		AppStart.settle();
		String notices = TestApp.closeDialogs();
		assertTrue(notices, notices.contains("An update for A, EMS is available."));
		assertTrue(notices, notices.contains("has been discontinued"));

		// A set with a custom bundle ID passes and shows no dialog.
		assertTrue(set(17, "EMS", "Custom", "2020-01-01", 0, "customBundleID", "com.example.custom", "display", "Custom").checkGooglePlay());
		assertEquals("", TestApp.topText());
		// Without one, the check fails and a dialog names the set's display name and the app it
		// moved to. That is the general app here, and the agency app when the agency flag is true.
		assertFalse(set(18, "EMS", "General", "2020-01-01", 0, "display", "General").checkGooglePlay());
		assertEquals("Google Play\nGeneral is no longer available in this app. It can be found in the general protocol app.\nOK\nGoogle Play\n", TestApp.topText());
		TestApp.answer("OK");
		assertFalse(set(19, "EMS", "Agency", "2020-01-01", 0, "agency", true, "display", "Agency").checkGooglePlay());
		assertEquals("Google Play\nAgency is no longer available in this app. It can be found in the agency protocol app.\nOK\nGoogle Play\n", TestApp.topText());
		TestApp.answer("OK");
	}

	/** A set as the index or state.plist describes it; "directory" goes in its date entry. */
	private static ProtocolSet set(int id, String category, String county, String date, int pk, Object... more) {
		HashMap<String, Object> data = new HashMap<>();
		HashMap<String, Object> dates = new HashMap<>();
		data.put("ID", id);
		data.put("category", category);
		data.put("county", county);
		data.put("pk", pk);
		dates.put("date", date);
		data.put("date", new ArrayList<>(Collections.singletonList(dates)));
		// more is read as key and value pairs, so it must hold an even count.
		for (int i = 0; i < more.length; i += 2) (more[i].equals("directory") ? dates : data).put((String) more[i], more[i + 1]);
		return new ProtocolSet(data);
	}
}
