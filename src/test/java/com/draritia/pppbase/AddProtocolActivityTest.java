package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AddProtocolActivity lists the sets not yet downloaded and downloads the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class AddProtocolActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsAndDownloadsTheOtherSet() throws Exception {
		TestApp.serveCopy(tmp);
		TestApp.withCountySet();
		AddProtocolActivity add = Robolectric.buildActivity(AddProtocolActivity.class).setup().get();
		ListView list = add.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(2, ((ProtocolSet) list.getAdapter().getItem(0)).protocolId);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppStart.settle();
		TestApp.answer("I Accept");
		TestApp.answer("Download");
		assertEquals(2, Util.requireActiveProtocol().protocolId);
		assertTrue(Util.findProtocolById(2).downloaded);
		assertEquals(0, add.getListView().getAdapter().getCount());
	}
}
