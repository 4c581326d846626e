/*
 * Tests the Settings list of downloaded sets with the county set installed. Tapping the first row
 * makes that set active, loads it and shows its revision alert. Deleting it, either through the
 * help menu or through a long press on the row, leaves no active set, removes its data, and makes
 * the Add button visible again.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Settings list of downloaded sets: select one, delete one. */
@RunWith(RobolectricTestRunner.class)
public class SetsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void selectedSetLoadsAndShowsItsAlertsThenHelpDeletesIt() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		ListView sets = ProtocolStore.getInstance().settingsPanel.getListView();
		// The county set is the only downloaded set, so row 0 is that set.
		sets.performItemClick(sets.getChildAt(0), 0, 0);
		AppStart.settle();
		ProtocolSet set = Util.requireActiveProtocol();
		assertTrue(set.loaded);
		assertTrue(TestApp.topText(), TestApp.topText().contains("the Cardiac Arrest protocol has been revised."));
		TestApp.closeDialogs();

		activity.findViewById(R.id.helpButton).performClick();
		TestApp.choose("Delete Protocol");
		TestApp.answer("Confirm");
		assertNull(Util.getActiveProtocol());
		assertFalse(set.downloaded);
		// The set's data folder in internal storage is removed, not just its downloaded flag.
		assertFalse(Util.getStorageFile(set.getDataPath(), Util.StorageLocation.Internal).exists());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.addButton).getVisibility());
	}

	@Test
	public void longPressDeleteLeavesNoSetAndOffersAddAgain() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		ListView sets = ProtocolStore.getInstance().settingsPanel.getListView();
		ProtocolListTest.longPressAndChoose(sets, 0, "Delete Protocol");
		assertNull(Util.getActiveProtocol());
		// The list is empty and there is nothing left to update, so the Update button is gone as
		// well.
		assertEquals(0, sets.getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.addButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.updateButton).getVisibility());
	}
}
