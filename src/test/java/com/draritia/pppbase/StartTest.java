package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TabHost;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		for (Dialog d : ShadowDialog.getShownDialogs())
			asked |= d instanceof AlertDialog && prompt.contentEquals(((ShadowAlertDialog) Shadow.extract(d)).getMessage());
		assertTrue(AppStart.screen(activity), asked);
	}
}
