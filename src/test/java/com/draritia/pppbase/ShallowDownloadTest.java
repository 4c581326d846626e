/*
 * Checks the debug-only shallow download. With debug mode on, the test calls AddProtocolActivity's
 * context-item handler for context_add_shallow on the row of set 2. It then confirms that the set
 * is marked downloaded, that its folder holds toc.xml and nothing else, and that the stub's
 * request log shows the table-of-contents request but no file fetch for set 2.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** In debug mode, AddProtocolActivity's long-press menu downloads a set's table of contents only. */
@RunWith(RobolectricTestRunner.class)
public class ShallowDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void shallowDownloadStoresTheTableOfContentsOnly() throws Exception {
		File data = TestApp.serveCopy(tmp);
		TestApp.launchAccepted();
		// Debug mode is switched on only after launch; the shallow menu item is tied to it.
		Util.setDebugMode(Util.getDebugModeDebug());
		AddProtocolActivity add = Robolectric.buildActivity(AddProtocolActivity.class).setup().get();
		ListView list = add.getListView();
		// The test assumes set 2 is one of the first two rows and picks whichever of them it is.
		int position = ((ProtocolSet) list.getAdapter().getItem(0)).protocolId == 2 ? 0 : 1;
		View row = list.getAdapter().getView(position, null, list);
		// The overriding menu item supplies the row view and position that a real long press would
		// attach as menu info.
		add.onContextItemSelected(new RoboMenuItem(R.id.context_add_shallow) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, position, 0);
			}
		});
		AppStart.settle();

		ProtocolSet set = Util.findProtocolById(2);
		assertTrue(set.downloaded);
		assertArrayEquals(new String[]{"toc.xml"}, Util.getStorageFile(set.getDataPath(), set.storageLocation).list());
		String log = FileUtils.readFileToString(new File(data, "requests.log"), StandardCharsets.UTF_8);
		// The table of contents is requested with the set's primary key.
		assertTrue(log, log.contains("/getTocDB.php?setPK=" + set.primaryKey));
		assertFalse(log, log.contains("/files/2/"));
	}
}
