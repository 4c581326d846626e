/*
 * Shows the entries of one content group of the active protocol set as a list, with a header
 * naming the set and a footer describing its version and status. Tapping an entry pushes, onto the
 * tab stack named by navTag, either a new instance of the same class for a subgroup or a PDF
 * fragment for a protocol. A long press toggles favorites or opens the notes editor, and each
 * change is persisted through updateDataStore. Submitting a search builds a temporary group of
 * matching protocol UIDs and shows it in a new instance. Fragment arguments carry state across
 * re-instantiation: the "group" id is restored in onStart, and the scroll position is saved in
 * onPause and restored in onResume.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ProtocolManager extends ListFragment implements PdfViewContract, SearchView.OnQueryTextListener, View.OnFocusChangeListener {
    protected SearchView searchView;
    /**
     * Its entries are UIDs that key into either protocolData.groups or protocolData.protocols of
     * the set.
     */
    public ContentGroup group = null;           //Currently displayed group
    public ProtocolSet protocolSet = null;
    /**
     * Back stack tag under which this fragment's children are pushed; it is copied into every
     * child so nested levels share one stack.
     */
    private String navTag;

    @Override
    public void onReset() {
    }

    //Save a user note
    private void saveNote (String noteText, Integer UID)
    {
        // Notes are keyed by entry UID; empty text removes the note instead of storing an empty
        // string.
        HashMap<Integer, String> notes = Util.getActiveProtocol().dataStore.notes;
        if (noteText.length() > 0)
            notes.put(UID, noteText);
        else
            notes.remove(UID);

        // Persist first, then redraw the rows; the cast assumes the adapter was created by
        // setGroup or onAttach.
        Util.getActiveProtocol().updateDataStore();

        ((ChapterListAdapter)getListAdapter()).notifyDataSetChanged();
    }

    protected void setProtocolSet (ProtocolSet protocolSet)
    {
        // Any fragments stacked under this tab are dropped, since their groups and protocols
        // belong to the previously shown set.
        if (Util.getMainActivity() != null)
            Util.getMainActivity().clearTabBackStack(navTag);
        this.protocolSet = protocolSet;
        // A null set is accepted and skips the color pass; updateFooter then shows the
        // no-selection header text.
        if (protocolSet == null)
            return;

        if (!protocolSet.loaded)
            Util.reportFatalError("Attempted to set unloaded protocol.");

        applyHeaderColors();
    }

    public void updateFooter() {

        // Can run before the view exists, e.g. via setGroup on a freshly instantiated fragment;
        // onStart calls it again once the view is there.
        if (getView() == null)
            return;

        //Chapter header and footer
        TextView ch = getView().findViewById(R.id.chapterHeader);
        TextView cf = getView().findViewById(R.id.chapterFooter);

        // With no set, only the header changes and the footer keeps whatever text it had.
        if (protocolSet == null) {
            ch.setText(R.string.noProtocolSelectedFooter);
            return;
        }

        ch.setText(protocolSet.display);
        // Example: with majorVersion null and no update pending, the footer is just the
        // updated-date text; with a version 3.1.2 QA set and no update, it is the versionMmrQA
        // text followed by " [" plus the updated date plus "]".
        StringBuilder text = new StringBuilder();
        //Date/version label
        if (protocolSet.discontinued)
            text.append (Util.getFormattedString(R.string.discontinuedProtocolFooter));
        else if (protocolSet.majorVersion != null)
            text.append(Util.getFormattedString(protocolSet.pubLevel == ProtocolSet.PubLevel.QA.getValue() ? R.string.versionMmrQA : R.string.versionMmr, protocolSet.majorVersion, protocolSet.minorVersion, protocolSet.revisionVersion));
        else
            text.append (Util.getFormattedString(R.string.updatedDate, protocolSet.date));
        //Update notice, or the date of the loaded version

        if (protocolSet.updateAvailable)
            text.append (" [").append(Util.getFormattedString(R.string.updateAvailableFooter)).append("]");
        else if (protocolSet.majorVersion != null)
            text.append(" [").append(Util.getFormattedString(R.string.updatedDate, protocolSet.date)).append("]");

        cf.setText(text.toString());
    }

    /**
     * Returns false with a toast if either the set or the group is missing; both are needed before
     * a selection can be shown.
     */
    public boolean isSelectionValid() {
        if (protocolSet == null || group == null)
        {
            Toast.makeText(Util.getAppContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Each call replaces the adapter with a new one over group.entries, so group must be non-null;
     * if there is no app context yet, onAttach builds the adapter later.
     */
    protected void setGroup(ContentGroup group) {
        this.group = group;
        if (Util.getAppContext() != null)
            setListAdapter(new ChapterListAdapter(Util.getAppContext(), R.id.listItemTextView, this.group.entries));

        updateFooter();
    }

    public void setNavTag(String tag)
    {
        this.navTag = tag;
    }

    //Return from the note editing window
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the notes editor launch in onContextItemSelected; a missing UID
        // extra yields -1.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
            saveNote (data.getStringExtra("note"), data.getIntExtra("UID", -1));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // The favorites and notes menu is only built for long presses on the list itself.
        if (v == getListView())
        {
            inflater.inflate(R.menu.chapter_context, menu);

            // The menu position indexes group.entries, and the current favorite state decides
            // which toggle is offered, so the menu always offers the opposite action.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Integer UID = group.entries.get(info.position);

            if (protocolSet.dataStore.favorites.contains(UID))
                menu.add (Menu.NONE, R.id.context_chapter_removeFromFavorites, Menu.NONE, R.string.RemoveFromFavorites);
            else
                menu.add (Menu.NONE, R.id.context_chapter_addToFavorites, Menu.NONE, R.string.AddToFavorites);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Integer UID = group.entries.get(info.position);

        // Each handled branch falls through to updateDataStore below; unhandled items return from
        // super without saving.
        if (item.getItemId() == R.id.context_chapter_addToFavorites)
            protocolSet.dataStore.favorites.add(UID);
        else if (item.getItemId() == R.id.context_chapter_removeFromFavorites) {
            protocolSet.dataStore.favorites.remove(UID);
            ((ChapterListAdapter)getListAdapter()).notifyDataSetChanged();
        }
        else if (item.getItemId() == R.id.context_chapter_notes) {
            //Open notes editor activity
            Intent notesIntent = new Intent (Util.getAppContext(), NotesActivity.class);
            // The UID and the existing note text (null when there is none) travel in the intent
            // and come back through onActivityResult.
            notesIntent.putExtra ("UID", UID);
            notesIntent.putExtra ("text", protocolSet.dataStore.notes.get(UID));
            //The result is handled in onActivityResult
            startActivityForResult(notesIntent, 0);
        }
        else
            return super.onContextItemSelected(item);

        protocolSet.updateDataStore();
        return true;
    }


    /**
     * Backgrounds are reset first, so a theme color that is absent leaves the default look instead
     * of a stale color.
     */
    private void applyHeaderColors() {
        if (getView() == null)
            return;

        //Apply the theme colors to the header, footer and list
        LinearLayout hl = getView().findViewById(R.id.chapterHeaderLinearLayout);
        TextView ch = getView().findViewById(R.id.chapterHeader);
        TextView cf = getView().findViewById(R.id.chapterFooter);
        cf.setBackgroundResource (0);
        hl.setBackgroundResource (0);

        // getIdentifier returns 0 when the named color resource does not exist, which skips that
        // step.
        int colorId = Util.getAppResources().getIdentifier("header_background", "color", Util.getAppContext().getPackageName());
        if (colorId != 0)
            hl.setBackgroundColor(Util.getThemeValue(colorId));

        colorId = Util.getAppResources().getIdentifier("header_text", "color", Util.getAppContext().getPackageName());
        if (colorId != 0)
            ch.setTextColor(Util.getThemeValue(colorId));

        colorId = Util.getAppResources().getIdentifier("footer_background", "color", Util.getAppContext().getPackageName());
        if (colorId != 0)
            cf.setBackgroundColor(Util.getThemeValue(colorId));

        colorId = Util.getAppResources().getIdentifier("footer_text", "color", Util.getAppContext().getPackageName());
        if (colorId != 0)
            cf.setTextColor(Util.getThemeValue(colorId));
        // The list background indicates which server the store points at; any unlisted server gets
        // the regular chapter background.
        if (ProtocolStore.getInstance().useServer.equals("https://api.dev.protocols.example/"))
            getListView().setBackgroundResource(R.color.yellow);
        else if (ProtocolStore.getInstance().useServer.equals("https://production-bluegreen.protocols.example/"))
            getListView().setBackgroundResource(R.color.blue);
        else if (ProtocolStore.getInstance().useServer.equals("http://10.0.2.2:8000/"))
            getListView().setBackgroundResource(R.color.orange);
        else
            getListView().setBackgroundResource(R.color.chapter_background);
        getListView().setDivider(new ColorDrawable(Util.getThemeValue(R.color.chapter_divider)));
        getListView().setDividerHeight(1);

        // Status colors are applied last, so they override the theme footer colors: discontinued,
        // update available or outdated gives light red with black text; otherwise a QA set gets
        // only an orange background and keeps the theme text color.
        if (protocolSet != null) {
            if (protocolSet.discontinued || protocolSet.updateAvailable || protocolSet.outdated) {
                cf.setBackgroundColor(Util.getThemeValue(R.color.lightred));
                cf.setTextColor(Util.getThemeValue(R.color.black));
            }
            else if (protocolSet.pubLevel == ProtocolSet.PubLevel.QA.getValue())
                cf.setBackgroundColor(Util.getThemeValue(R.color.orange));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list view only exists after onCreateView, which is why the listeners are wired here.
        ListView lv = getListView();
        //Long press for favorite
        registerForContextMenu(lv);
        lv.setTextFilterEnabled(false);
        //Short press to view entry
        lv.setOnItemClickListener((parent, view, position, id) -> onChapterClicked(parent, view, position, id));

        //Restore the group from the arguments when re-instantiated by the navigation back stack
        Bundle args = getArguments();
        // A fragment pushed by openEntry carries only the group id, so the set is taken from the
        // active protocol and the group is looked up again.
        if (args != null && args.containsKey("group")) {
            int groupId = args.getInt("group");
            Util.logDebug ("group in extras is " + groupId);
            protocolSet = Util.getActiveProtocol();
            if (protocolSet == null)
                Util.reportFatalError ("ProtocolSet is null");
            else {
                if (protocolSet.protocolData.groups.get(groupId) == null)
                    Util.reportFatalError("Passed group UID " + groupId + " to new ChapterFragment but there is no such group.");
            }
            // setGroup runs only when both the set and the group id resolve.
            if (protocolSet != null && protocolSet.protocolData.groups.get(groupId) != null)
                setGroup(protocolSet.protocolData.groups.get(groupId));
        }

        // With no set available, the user is sent to the Settings tab; the cast requires the host
        // to be a TabsFragmentActivity.
        if (protocolSet == null)
            ((TabsFragmentActivity)getActivity()).selectTab("Settings");

        // This runs after the group restore so the colors and footer reflect the set just loaded.
        applyHeaderColors();
        updateFooter();
    }

    private void onChapterClicked (AdapterView<?> parent, View clickedView, int pos, long id) {
        //Load selected item
        openEntry(pos);
    }

    private void openEntry(int pos) {
        //Figure out which type of content to load

        Integer selUID = (Integer) getListAdapter().getItem(pos);
        ContentGroup group = protocolSet.protocolData.groups.get(selUID);
        Protocol protocol = protocolSet.protocolData.protocols.get(selUID);
        boolean isRestrictedItem = false;
        if (group != null)
            isRestrictedItem = group.restricted;
        else if (protocol != null)
            isRestrictedItem = protocol.restricted;

        if (isRestrictedItem) {
            // A failed or cancelled password prompt aborts without navigating.
            if (!Util.promptPassword(R.string.restrictedContentPrompt))
                return;
        }

        if (group != null) {
            Bundle args = new Bundle();
            args.putInt("group", selUID);
            //Use getClass so subclasses instantiate their own type
            ProtocolManager cf = (ProtocolManager) Fragment.instantiate(getActivity().getApplicationContext(), this.getClass().getName(), args);
            // The child inherits this tab's stack tag so the back button returns here.
            cf.setNavTag(this.navTag);
            //Clear search
            clearSearch();
            ((TabsFragmentActivity) getActivity()).pushTabFragment(cf, this.navTag);
        } else if (protocol != null) {
            Bundle args = new Bundle();
            // The PDF fragment receives the protocol UID under the "protocol" key rather than
            // "group".
            args.putInt("protocol", selUID);
            PdfViewFragment pdf = (PdfViewFragment) Fragment.instantiate(getActivity().getApplicationContext(), PdfViewFragment.class.getName(), args);
            pdf.setNavTag(this.navTag);
            clearSearch();
            ((TabsFragmentActivity) getActivity()).pushTabFragment(pdf, this.navTag);
        } else
            Util.logError ("UID " + selUID + " not found in groups or protocols.");
    }

    void clearSearch () {
        //Collapse search and clear the text contents
        if (searchView != null) {
            // Passing false does not submit, so clearing never triggers onQueryTextSubmit;
            // iconifying collapses the field.
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    @Override
    public void onPause() {
        //Collapse search and clear the text contents
        clearSearch();

        // getListView throws IllegalStateException when the content view is gone; catching it
        // keeps super.onPause reachable.
        try {
            ListView list = getListView();
            //Store the scroll position in the fragment arguments
            Bundle extras = getArguments();
            int position = list.getFirstVisiblePosition();
            // Saving the top row's pixel offset lets onResume land on the exact scroll spot: first
            // visible 12, child top -30, padding 8 gives selectedTop -38 and
            // setSelectionFromTop(12, -38).
            View v = list.getChildAt(0);
            if (v != null) {
                extras.putInt("selectedIndex", position);
                extras.putInt("selectedTop", v.getTop() - list.getPaddingTop());
            }
        }
        catch (IllegalStateException e) { }

        super.onPause();
    }

    //Reattach the existing adapter and restore the scroll position
    @Override
    public void onResume() {
        super.onResume();
        // After the view is recreated the list is a new ListView, so the kept adapter is set again
        // to bind it.
        if (group != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter != null)
                setListAdapter(adapter);
        }

        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("selectedIndex")) {
                getListView().setSelectionFromTop(extras.getInt("selectedIndex"), extras.getInt("selectedTop"));
            }
        }

        // notifyDataSetChanged picks up favorite and note changes made while another fragment was
        // on top.
        if (getListAdapter() == null)
            Util.logDebugError ("Null list adapter.");
        else
            ((ChapterListAdapter)getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.logCaller();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain chapterSearch, chapterHeader, chapterFooter and
        // chapterHeaderLinearLayout, which are looked up without null checks elsewhere.
        View view = inflater.inflate(R.layout.chapter, container, false);

        // Locate our view controls
        //noinspection ConstantConditions // this comment removes an inappropriate Android Studio warning
        searchView = view.findViewById(R.id.chapterSearch);
        // This fragment handles both query submission and focus changes of the search field.
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        Util.logDebug("context = " + (context == null ? "null" : "not null"));
        super.onAttach(context);

        // On reattach with a group already set, the adapter is rebuilt with the attaching context.
        if (group != null)
            setListAdapter(new ChapterListAdapter(context, R.id.listItemTextView, this.group.entries));

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The header is hidden while searching; losing focus restores it and also clears and
        // collapses the search.
        if (view == searchView && getView() != null) {
            TextView ch = getView().findViewById(R.id.chapterHeader);
            if (hasFocus)
                ch.setVisibility(View.GONE);
            else {
                ch.setVisibility(View.VISIBLE);
                clearSearch();
            }
        }
    }


    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing to the default behavior; searching happens only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //Make sure search index is ready
        if (!protocolSet.hasExtractedText()) {
            Util.showToast ("Search is still indexing. Please try again.", Toast.LENGTH_SHORT);
            return true;
        }

        Bundle args = new Bundle();
        // args stays empty, so the new instance has no "group" key and onStart will not replace
        // the search group.
        ArrayList<Integer> results = new ArrayList<>();
        // Lowercased for title matching; the extracted text is compared as-is against the lowercased query.
        query = query.toLowerCase();
        //Search all protocols
        for (Protocol pr : protocolSet.protocolData.protocols.values()) {
            //Exclude restricted content unless the typed password matches
            if (pr.restricted && !protocolSet.dataStore.passwordHash.equalsIgnoreCase(protocolSet.protocolData.restrictedMD5) && !UserAccount.isQaOrVerified(protocolSet))
                continue;
            //Full text index
            if (pr.text.contains(query))
                results.add (pr.uid);
            //Title match
            else if (pr.title.toLowerCase().contains(query))
                results.add (pr.uid);
        }

        // An empty result shows a toast and stays on this page.
        if (results.size() == 0) {
            Util.showToast ("No results found.", Toast.LENGTH_SHORT);
            return true;
        }

        //Generate temp chapter list
        ProtocolManager cf = (ProtocolManager) Fragment.instantiate(getActivity().getApplicationContext(), ProtocolManager.class.getName(), args);
        // The title uses the lowercased query, e.g. "Chest Pain" becomes "Search: chest pain".
        ContentGroup searchGroup = new ContentGroup ("Search: " +  query, -0x60000000, results);
        cf.setNavTag(this.navTag);
        // Assigned directly rather than via setProtocolSet, so this tab's back stack is not
        // cleared; colors are applied in the new fragment's onStart.
        cf.protocolSet = this.protocolSet;
        cf.setGroup (searchGroup);
        clearSearch();
        //Go to it
        ((TabsFragmentActivity)getActivity()).pushTabFragment(cf, this.navTag);
        return true;
    }

}
