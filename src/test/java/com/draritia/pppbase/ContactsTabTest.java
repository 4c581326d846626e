/*
 * Checks that the Contacts tab shows the active set's contacts, each row's full text compared in
 * order. It then adds set 2 through the add screen and checks that the same tabs activity's list
 * switches to that set's contacts.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Contacts tab lists the selected set's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins the text of each visible row, closing each with a line of two dashes, so multi-line
	 * entries stay separable in the one string compared.
	 */
	private static String contacts(TabsFragmentActivity a) {
		ListView lv = a.findViewById(android.R.id.list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++)
			s.append(((TextView) lv.getChildAt(i)).getText()).append("\n--\n");
		return s.toString();
	}

	@Test
	public void theContactsTabListsTheSelectedSetsContacts() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity a = TestApp.withCountySet();
		a.selectTab("Contacts");
		AppStart.settle();
		assertEquals("Contacts", a.tabHost.getCurrentTabTag());
		assertEquals("San Juan County Dispatch\n555-0100\n--\n"
				+ "Medical Control - Regional Hospital\n555-0142\n555-0143\nmedcontrol@hospital.example\n100 Hospital Way\nFarmington, NM 87401 USA\n--\n"
				+ "EMS Director\n555-0199\nAfter hours only.\n--\n", contacts(a));

		// Another set added from the list of all sets, and so selected
		AddProtocolActivity add = Robolectric.buildActivity(AddProtocolActivity.class).setup().get();
		AppStart.settle();
		ListView sets = add.getListView();
		// Set 1 is already downloaded, so the first row is the only other set.
		sets.performItemClick(sets.getChildAt(0), 0, 0);
		AppStart.settle();
		TestApp.answer("I Accept");
		TestApp.answer("Download");
		// Finishing the add screen returns to the tabs activity, whose Contacts list must now show
		// the newly selected set.
		add.finish();
		AppStart.settle();
		assertEquals(2, Util.requireActiveProtocol().protocolId);
		assertEquals("Mesa County Dispatch\n555-0200\n--\n", contacts(a));
	}
}
