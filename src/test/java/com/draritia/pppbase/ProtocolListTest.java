/*
 * Runs the Protocols and Favorites lists of the county set through the user's gestures: search,
 * long-press menu items, the notes editor and the password prompt of the restricted group. Helpers
 * submit queries and collect the results group's UIDs, tap and long-press visible rows, and type
 * into the prompt on top. Notes travel from the editor back to the tabs activity as an activity
 * result, handed over by hand. The unlock of the restricted group is checked again after a fresh
 * launch.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The Protocols and Favorites lists of the county set: search, favorites, notes and restricted content. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void searchFindsExtractedTextOrTitles() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		ProtocolSet set = Util.requireActiveProtocol();
		// Search reads the text extracted from the set's files; waiting first keeps the indexing
		// message out of the early searches.
		AppStart.waitFor(set::hasExtractedText);
		activity.selectTab("Protocols");
		AppStart.settle();
		ProtocolManager list = ProtocolStore.getInstance().protocolPanel;

		// UIDs come back in the results group's order: the phrase finds one protocol, airway two.
		assertEquals(Arrays.asList(101), search(activity, list, "200 Joules"));
		assertEquals(Arrays.asList(101, 102), search(activity, list, "airway"));
		assertNull(search(activity, list, "zebra"));
		assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
		// Text of the locked restricted group yields no results fragment.
		assertNull("restricted text while locked", search(activity, list, "fentanyl"));
		// Deleting the extracted text puts search back into indexing, so even a word found before
		// gives null and a toast.
		set.deleteExtractedText();
		assertNull(search(activity, list, "joules"));
		assertEquals("Search is still indexing. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favoritesAddedAndRemovedFromTheLongPressMenu() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		activity.selectTab("Protocols");
		AppStart.settle();
		// Row 0 is the Adult Medical group, which then appears as the single favorite.
		longPressAndChoose(ProtocolStore.getInstance().protocolPanel.getListView(), 0, "Add to Favorites");
		activity.selectTab("Favorites");
		AppStart.settle();
		ListView favorites = ProtocolStore.getInstance().favoritesPanel.getListView();
		assertEquals(1, favorites.getCount());
		assertTrue(AppStart.screen(activity), AppStart.screen(activity).contains("Adult Medical"));
		longPressAndChoose(favorites, 0, "Remove from Favorites");
		assertEquals(0, favorites.getCount());
	}

	@Test
	public void noteSavedOnBackAndMarkedInTheList() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		activity.selectTab("Protocols");
		AppStart.settle();
		ListView list = ProtocolStore.getInstance().protocolPanel.getListView();
		longPressAndChoose(list, 0, "Notes");
		// The Notes item starts the editor by intent; the test builds the editor from that same
		// intent.
		Intent notes = shadowOf(activity).getNextStartedActivity();
		NotesActivity editor = Robolectric.buildActivity(NotesActivity.class, notes).setup().get();
		((EditText) editor.findViewById(R.id.editView)).setText("Check glucose first");
		editor.onBackPressed();
		assertTrue(TestApp.topText(), TestApp.topText().contains("Do you wish to save your changes?"));
		TestApp.answer("Yes");
		assertTrue(editor.isFinishing());
		// The two activities were built separately, so the editor's result is handed back to the
		// tabs activity by hand.
		shadowOf(activity).receiveResult(notes, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		AppStart.settle();

		// The first row's note is kept under key 2; index 2 of the compound drawables is the
		// right-hand one, where the note mark shows.
		assertEquals("Check glucose first", Util.requireActiveProtocol().dataStore.notes.get(2));
		assertNotNull("note mark", ((TextView) list.getChildAt(0)).getCompoundDrawables()[2]);
		assertNull(((TextView) list.getChildAt(1)).getCompoundDrawables()[2]);

		// An edit of the saved note outlives a pause of the editor.
		longPressAndChoose(list, 0, "Notes");
		ActivityController<NotesActivity> again = Robolectric.buildActivity(NotesActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		EditText text = again.get().findViewById(R.id.editView);
		assertEquals("Check glucose first", text.getText().toString());
		text.setText("Check glucose and ketones");
		// A pause and resume must not reload the stored note over the unsaved edit.
		again.pause().resume();
		assertEquals("Check glucose and ketones", text.getText().toString());
	}

	@Test
	public void restrictedGroupAsksForThePasswordUntilRightAndStaysUnlocked() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.withCountySet();
		activity.selectTab("Protocols");
		AppStart.settle();
		// Row 1 is the restricted group.
		tapRow(1);
		assertTrue(TestApp.topText(), TestApp.topText().contains("This content is restricted. Please enter the password."));
		password("wrong");
		assertTrue(TestApp.topText(), TestApp.topText().contains("Incorrect password. Please try again."));
		password("secret");
		assertEquals("Restricted content unlocked.", ShadowToast.getTextOfLatestToast());
		tapRow(1);
		assertTrue(AppStart.screen(activity).contains("Controlled Substances"));

		// After a fresh launch, opening the group must raise no prompt, shown by empty top dialog
		// text, and show its content.
		activity.finish();
		TabsFragmentActivity again = AppStart.launch();
		AppStart.settle();
		TestApp.closeDialogs();
		again.selectTab("Protocols");
		AppStart.settle();
		tapRow(1);
		assertEquals("", TestApp.topText());
		assertTrue(AppStart.screen(again).contains("Controlled Substances"));
	}

	/** Submits the query in the Protocols tab; the UIDs of the results list it opens, or null if none opened. */
	private static java.util.List<Integer> search(TabsFragmentActivity activity, ProtocolManager list, String query) {
		list.onQueryTextSubmit(query);
		AppStart.settle();
		// A results list opens as a fragment tagged Protocols1; none found means the query opened
		// nothing.
		ProtocolManager results = (ProtocolManager) activity.getSupportFragmentManager().findFragmentByTag("Protocols1");
		if (results == null) return null;
		// Going back pops the results first, so a later search cannot find a leftover fragment;
		// the reference still reads the popped fragment's group.
		activity.onBackPressed();
		AppStart.settle();
		return results.group.entries;
	}

	private static void tapRow(int position) {
		ListView list = ProtocolStore.getInstance().protocolPanel.getListView();
		list.performItemClick(list.getChildAt(position), position, 0);
		AppStart.settle();
	}

	/** Types the password into the prompt on top and taps OK. */
	private static void password(String text) {
		editText(AppStart.top().getWindow().getDecorView()).setText(text);
		TestApp.answer("OK");
	}

	/**
	 * Depth-first search of the view tree for the first EditText, returning null if there is none.
	 */
	private static EditText editText(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	/** Long-presses the visible row of the list, as the user does, and taps the context menu item with this title. */
	static void longPressAndChoose(ListView list, int position, String item) {
		// getChildAt counts visible rows, so position matches the adapter only while the list is
		// unscrolled; the long press must report itself handled.
		assertTrue(list.getChildAt(position).performLongClick());
		TestApp.choose(item);
	}

}
