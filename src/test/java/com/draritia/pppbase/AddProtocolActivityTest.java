/*
 * Checks that the add screen lists only the set not yet downloaded, downloads it on a tap once its
 * two prompts are answered, makes it the active set and then empties its own list. It also counts
 * the content observers on the accelerometer rotation setting before the screen opens and after it
 * is destroyed, and expects the two counts to match.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** AddProtocolActivity lists the sets not yet downloaded and downloads the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class AddProtocolActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsAndDownloadsTheOtherSet() throws Exception {
		TestApp.serveCopy(tmp);
		// Set 1 is downloaded here first, so set 2 is the single entry the adapter should offer.
		TestApp.withCountySet();
		Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
		// Taken before the activity exists, so the later count is compared against this baseline
		// rather than zero.
		int watchers = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(rotation).size();
		ActivityController<AddProtocolActivity> controller = Robolectric.buildActivity(AddProtocolActivity.class).setup();
		AddProtocolActivity add = controller.get();
		ListView list = add.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(2, ((ProtocolSet) list.getAdapter().getItem(0)).protocolId);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppStart.settle();
		// Answers the two prompts the tap raises, in the order they appear.
		TestApp.answer("I Accept");
		TestApp.answer("Download");
		assertEquals(2, Util.requireActiveProtocol().protocolId);
		assertTrue(Util.findProtocolById(2).downloaded);
		assertEquals(0, add.getListView().getAdapter().getCount());
		// Closed, the screen no longer watches the rotation setting.
		controller.pause().stop().destroy();
		assertEquals(watchers, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(rotation).size());
	}
}
