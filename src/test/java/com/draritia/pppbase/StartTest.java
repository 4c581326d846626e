/*
 * Launches the app on empty storage and checks the first screen: four tabs with Settings current,
 * and an alert among the shown dialogs that carries the addProtocolTargeted prompt. A second
 * TabsFragmentActivity, marked as not the task root, is then created and destroyed. The number of
 * content observers on the accelerometer rotation setting must come out unchanged.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TabHost;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsOnEmptyStorageWithFourTabsAndAsksToAddAProtocol() {
		TabsFragmentActivity activity = AppStart.launch();
		AppStart.settle();
		TabHost tabHost = activity.findViewById(android.R.id.tabhost);
		assertEquals(4, tabHost.getTabWidget().getTabCount());
		assertEquals("Settings", tabHost.getCurrentTabTag());
		String prompt = activity.getString(R.string.addProtocolTargeted);
		boolean asked = false;
		// Every shown dialog is checked, since the prompt need not be the topmost one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			asked |= d instanceof AlertDialog && prompt.contentEquals(((ShadowAlertDialog) Shadow.extract(d)).getMessage());
		// On failure the screen dump is used as the message.
		assertTrue(AppStart.screen(activity), asked);

		// A second instance closes at once and leaves no watcher of the rotation setting behind.
		Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
		// The observer count before the second instance is the baseline to compare against.
		int watchers = shadowOf(activity.getContentResolver()).getContentObservers(rotation).size();
		ActivityController<TabsFragmentActivity> second = Robolectric.buildActivity(TabsFragmentActivity.class);
		// The flag must be set before create, since the second instance checks at creation whether
		// it is the task root.
		shadowOf(second.get()).setIsTaskRoot(false);
		second.create().destroy();
		assertEquals(watchers, shadowOf(activity.getContentResolver()).getContentObservers(rotation).size());
	}
}
