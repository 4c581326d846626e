/*
 * Hosts the four main tabs (Protocols, Favorites, Contacts, Settings) in a FragmentTabHost and
 * gives each tab its own stack of fragments on top of the single fragment back stack. onCreate
 * follows the system rotation setting, builds the tabs through setupTabs and addTab, hands each
 * tab's root fragment to ProtocolStore, and then calls refreshProtocols. pushTabFragment adds a
 * fragment to the current tab's stack and to the fragment back stack. The back-stack listener
 * keeps lastTab.fragment and tabStacks in step with that back stack. On a tab switch, onTabChanged
 * pops the whole back stack and replays the new tab's saved stack.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentManager;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("Registered")
public class TabsFragmentActivity extends androidx.fragment.app.FragmentActivity implements TabHost.OnTabChangeListener {

    public FragmentTabHost tabHost;
    /**
     * Keyed by tab tag and filled once by setupTabs; other methods look tabs up here by tag.
     */
    private HashMap<String, TabInfo> tabInfos = new HashMap<>();
    /**
     * The tab currently shown, or null before the first onTabChanged call and while a refused
     * selection is being undone.
     */
    private TabInfo lastTab = null;
    /**
     * True only around onTabChanged's back-stack pop; the back-stack listener returns early while
     * it is set.
     */
    private boolean ignoreTabChanges;
    /**
     * Per-tag fragment list: index 0 is the tab's root fragment and index n is the fragment shown
     * when the back stack holds n entries. For example, after two pushes the back stack count is
     * 2, the list has 3 entries and the top fragment is at index 2.
     */
    private HashMap<String, ArrayList<Fragment>> tabStacks = new HashMap<>();
    /**
     * Kept so that onDestroy can unregister the same observer.
     */
    private ContentObserver rotationObserver;


    /**
     * Logs a download for the active protocol whenever the user is logged in, even if no refresh
     * is due. Only when the store reports a refresh is due does it clear shown messages and start
     * the Settings tab's download. The "Settings" entry must already exist in tabInfos, and its
     * fragment must be a SettingsFragment.
     */
    private void refreshProtocols() {
        final ProtocolStore store = ProtocolStore.getInstance();
        final TabInfo tabInfo = tabInfos.get("Settings");
        final ProtocolSet activeProtocol = Util.getActiveProtocol();
        if (UserAccount.isLoggedIn()) {
            if (activeProtocol != null) {
                UserAccount.sendDownloadLog(activeProtocol, false, null);
            }
        }
        if (!store.isRefreshDue()) {
            return;
        }
        if (activeProtocol != null) {
            activeProtocol.clearShownMessages();
        }
        if (UserAccount.isLoggedIn()) {
            // The start call is wrapped in runOnUiThread so it runs on the UI thread whichever
            // thread delivers the callback.
            UserAccount.refreshMyInfo((done, message) -> {
                if (done && (activeProtocol != null)) {
                    // Show the receipt acknowledgement before starting the download.
                    UserAccount.showReceiptAckDialog(activeProtocol, acknowledged -> runOnUiThread(() -> ((SettingsFragment) tabInfo.fragment).startDownloadIfIdle()));
                } else {
                    // A failed account refresh, or having no active protocol, skips the
                    // acknowledgement dialog and goes straight to the download.
                    runOnUiThread(() -> ((SettingsFragment) tabInfo.fragment).startDownloadIfIdle());
                }
            });
        } else {
            // When logged out, the ProtocolTask is shown but the download starts right away
            // without waiting for it.
            if ((activeProtocol != null) && !activeProtocol.isAcknowledged()) {
                new ProtocolTask(activeProtocol).show();
            }
            ((SettingsFragment) tabInfo.fragment).startDownloadIfIdle();
        }
    }

    /**
     * Reuses a fragment that the manager already holds under the tab's tag (for example after
     * recreation) or creates a new one, leaving only the selected tab's fragment attached. The
     * transaction is executed at once so the fragment exists before setNavTag and before it seeds
     * the tab's stack.
     */
    private static void addTab(TabsFragmentActivity activity, TabHost tabHost,
                               TabHost.TabSpec tabSpec, TabInfo tabInfo, boolean bSelected) {
        // Give the tab an empty content view; the fragment supplies the real content.
        tabSpec.setContent(activity.new BlankTabContentFactory(activity));
        final String fragmentTag = tabSpec.getTag();
        // This tag equals tabInfo.tag because setupTabs builds each spec with
        // newTabSpec(tabInfo.tag).
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);

        // If not retained (or first time running), we need to create it.
        final androidx.fragment.app.FragmentTransaction ts = activity.getSupportFragmentManager().beginTransaction();
        if (tabInfo.fragment == null) {
            tabInfo.fragment = Fragment.instantiate(activity, tabInfo.fragmentClass.getName(), tabInfo.arguments);
            ts.add(android.R.id.tabcontent, tabInfo.fragment, tabInfo.tag);
            if (!bSelected) {
                ts.detach(tabInfo.fragment);
            }
        } else {
            // If it's not detached, but we are not currently selected,
            // we detach it.
            if (!bSelected && !tabInfo.fragment.isDetached()) {
                ts.detach(tabInfo.fragment);
            }
            // If we are currently selected, we reattach it.
            if (bSelected && tabInfo.fragment.isDetached()) {
                ts.attach(tabInfo.fragment);
            }
        }
        ts.commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        ((PdfViewContract) tabInfo.fragment).setNavTag(tabInfo.tag);
        // Replaces any earlier stack for the tag, so the tab starts with just its root fragment.
        activity.tabStacks.put(fragmentTag, new ArrayList<>());
        activity.tabStacks.get(fragmentTag).add(tabInfo.fragment);
        tabHost.addTab(tabSpec);
    }

    /**
     * Tabs are added in a fixed order, so widget children 0 and 1 are Protocols and Favorites.
     * Every fragment gets the saved state, or an empty Bundle on a fresh start, as its arguments.
     */
    private void setupTabs(Bundle state) {
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // We pass the resulting static args to populate the tabInfo.
        Bundle staticState = state;
        if (state == null) {
            staticState = new Bundle();
        }
        ActionBar actionBar = Util.getMainActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.appFriendlyName);
        }

        {   final TabInfo tabInfo;
            tabInfo = new TabInfo("Protocols", ProtocolManager.class, staticState);
            addTab(this, tabHost,
                    tabHost.newTabSpec(tabInfo.tag).setIndicator("", getResources().getDrawable(R.drawable.protocols_tab)),
                    tabInfo, true);
            tabInfos.put(tabInfo.tag, tabInfo);
            // Touching the Protocols tab while it is already current pops the whole back stack;
            // the listener then resets the tab to its root fragment. Returning false lets the tab
            // host handle the touch as usual.
            tabHost.getTabWidget().getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    FragmentManager fm = getSupportFragmentManager();
                    if ((lastTab == tabInfo) && (fm.getBackStackEntryCount() > 0)) {
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    return false;
                }
            });
            final ProtocolStore store = ProtocolStore.getInstance();
            store.protocolPanel = (ProtocolManager) tabInfo.fragment;
            // The current activity and storage receiver are set up here; onPause clears the
            // activity and onDestroy unregisters the receiver.
            Util.setCurrentActivity(this);
            Util.registerStorageReceiver();
        }
        {   final TabInfo tabInfo = new TabInfo("Favorites", FavoritesFragment.class, staticState);
            addTab(this, tabHost,
                    tabHost.newTabSpec(tabInfo.tag).setIndicator("", getResources().getDrawable(R.drawable.favorites_tab)),
                    tabInfo, false);
            tabInfos.put(tabInfo.tag, tabInfo);
            // Same reset-to-root behaviour for Favorites; Contacts and Settings have no such
            // listener.
            tabHost.getTabWidget().getChildAt(1).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    FragmentManager fm = getSupportFragmentManager();
                    if ((lastTab == tabInfo) && (fm.getBackStackEntryCount() > 0)) {
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    return false;
                }
            });
            final ProtocolStore store = ProtocolStore.getInstance();
            store.favoritesPanel = (FavoritesFragment) tabInfo.fragment;
        }

        {   final TabInfo tabInfo;
            tabInfo = new TabInfo("Contacts", ContactsFragment.class, staticState);
            addTab(this, tabHost,
                tabHost.newTabSpec(tabInfo.tag).setIndicator("", getResources().getDrawable(R.drawable.contacts_tab)),
                tabInfo, false);
            tabInfos.put(tabInfo.tag, tabInfo);
            final ProtocolStore store = ProtocolStore.getInstance();
            store.contactsPanel = (ContactsFragment) tabInfo.fragment;
        }
        {   final TabInfo tabInfo;
            tabInfo =new TabInfo("Settings", SettingsFragment.class, staticState);
            addTab(this, tabHost,
                    tabHost.newTabSpec(tabInfo.tag).setIndicator("", getResources().getDrawable(R.drawable.settings_tab)),
                    tabInfo, false);
            tabInfos.put(tabInfo.tag, tabInfo);
            final ProtocolStore store = ProtocolStore.getInstance();
            store.settingsPanel = (SettingsFragment) tabInfo.fragment;
        }

        // The listener is set only after all tabs are added, so the explicit onTabChanged call
        // below is what first sets lastTab.
        tabHost.setOnTabChangedListener(this);
        final ProtocolStore store = ProtocolStore.getInstance();
        // Loads only after all four panels are assigned to the store.
        store.load();

        onTabChanged("Protocols");
    }

    /**
     * Keeps indices 0 through size, that is size + 1 entries. A stack of 4 trimmed with size 2
     * keeps 3 entries, and with size 0 only the root remains; a shorter stack is left as is.
     */
    private static void trimBackStack(ArrayList<Fragment> stack, int size) {
        while ((stack.size() - 1) > size) {
            stack.remove(stack.size() - 1);
        }
    }

    /**
     * Only shortens the recorded list; the fragment manager's back stack is not touched.
     */
    public void clearTabBackStack(String tag) { trimBackStack(tabStacks.get(tag), 0); }

    /**
     * The fragment is appended to tabStacks before the commit. Executing the commit then fires the
     * back-stack listener, which finds the new fragment at index count and makes it
     * lastTab.fragment. The fragment's tag is the tab tag plus its index, for example "Favorites2"
     * for the third entry.
     */
    public void pushTabFragment(Fragment fragment, String tag) {
        final androidx.fragment.app.FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
        // Detach the current fragment and add the new one under the tab's tag
        // numbered by its position in the tab's stack.
        ts.detach(lastTab.fragment);
        ts.add(android.R.id.tabcontent, fragment, tag + tabStacks.get(tag).size());
        ts.attach(fragment);
        ts.addToBackStack(null);
        tabStacks.get(tag).add(fragment);
        ts.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Goes through the tab host, so the switch itself is handled by onTabChanged.
     */
    public void selectTab(String tag) {
        tabHost.setCurrentTabByTag(tag);
    }

    /**
     * The orientation follows the system auto-rotate setting now, and the observer applies it
     * again whenever that setting changes. A non-root instance finishes at once without building
     * any tabs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before continuing, ensure that all singletons are initialized.
        ProtocolStore.initialize(this);

        // Follow the system auto-rotate setting: full sensor rotation when it
        // is enabled, otherwise ignore the sensor.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
            rotationObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                }
            });
        Util.logCaller();
        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.tabs_layout);
        setupTabs(savedInstanceState);
        // Keep the current tab's fragment and stack in step with the
        // fragment back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (ignoreTabChanges) { return; }
                final int stackCount = getSupportFragmentManager().getBackStackEntryCount();
                final ArrayList<Fragment> stack = tabStacks.get(lastTab.tag);
                lastTab.fragment = stack.get(stackCount);
                trimBackStack(stack, stackCount);
                Util.logDebug("Set fragment to that at index " + stackCount);
            }
        });

        // On a fresh start Protocols stays selected unless the launch code picks Settings; on
        // recreation the tag saved by onSaveInstanceState is restored.
        if (savedInstanceState == null) {
            Util.logDebug("savedInstanceState is null");
            if (Util.getLaunchCode() == 24) {
                tabHost.setCurrentTabByTag("Settings");
            }
        } else {
            Util.logDebug("savedInstanceState: tab = "+savedInstanceState.getString("tab"));
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        // Called last because it needs the Settings fragment created by setupTabs.
        refreshProtocols();
    }

    @Override
    protected void onDestroy() {
        Util.logCaller();
        Util.unregisterStorageReceiver();
        getContentResolver().unregisterContentObserver(rotationObserver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.logCaller();
        Util.setCurrentActivity(null);
        for (TabInfo ti: tabInfos.values()) {
            ((PdfViewContract)ti.fragment).onReset();
        }
        final ProtocolStore store = ProtocolStore.getInstance();
        store.saveState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Util.logCaller();
        Util.setCurrentActivity(this);
        refreshProtocols();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.logCaller();
        final ProtocolStore store = ProtocolStore.getInstance();
        Util.setCurrentActivity(this);
        // If we haven't yet explicitly accepted the TOS, show it now.
        final String serverTOS = store.tosVersion;
        // A null accepted version also counts as different, so the terms show until some version
        // is accepted.
        if ((serverTOS != null) && !serverTOS.equals(store.acceptedTOSVersion)) {
            Util.showTermsOfService(null, null);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Util.logDebug("Saving tab with tag " + tabHost.getCurrentTabTag());
        // onCreate reads this key back to reselect the tab.
        outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTabChanged(final String tabId) {
        final TabInfo tabInfo = tabInfos.get(tabId);
        final FragmentManager fm = getSupportFragmentManager();
        if (lastTab == tabInfo) {
            return;
        }
        int stackCount = fm.getBackStackEntryCount();
        if (stackCount > 0) {
            // Pop all fragments off of the stack.
            ignoreTabChanges = true;
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ignoreTabChanges = false;
            if (lastTab != null) {
                lastTab.fragment = tabStacks.get(lastTab.tag).get(0);
            } else {
                // With no previous tab (the first call, or a re-entrant call after a refusal), the
                // new tab starts from its root.
                tabInfo.fragment = tabStacks.get(tabId).get(0);
            }
        }

        final androidx.fragment.app.FragmentTransaction ts = fm.beginTransaction();
        // Detach the previous tab's fragment and attach the new one.
        if ((lastTab != null) && (lastTab.fragment != null)) {
            ts.detach(lastTab.fragment);
        }

        if (tabInfo.fragment == null) {
            tabInfo.fragment = Fragment.instantiate(this, tabInfo.fragmentClass.getName(), tabInfo.arguments);
            ts.add(android.R.id.tabcontent, tabInfo.fragment, tabInfo.tag);
            Util.logDebug("Added fragment " + tabInfo.fragment);
        } else {
            ts.attach(tabInfo.fragment);
        }
        // If the new tab refuses the selection, switch back to the previous tab.
        if ((lastTab != null) && !((PdfViewContract)tabInfo.fragment).isSelectionValid()) {
            // Reselected as from no tab, the previous tab gets its popped fragments pushed back.
            TabInfo previousTab = lastTab;
            lastTab = null;
            selectTab(previousTab.tag);
            return;
        } else {
            lastTab = tabInfo;
        }
        ts.commit();
        try {
            // An IllegalStateException from executing here is logged and ignored so the tab switch
            // carries on.
            getSupportFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            Util.logDebug("Ignoring exception for executing pending transaction: " + e.getMessage());
        }
        // Replays the saved list: the copy is trimmed to the root and each later entry is pushed
        // again in order. For example, [root, A, B] gives two pushes, a back stack count of 2, and
        // lastTab.fragment ends at B.
        ArrayList<Fragment> tmpStack = new ArrayList<>(tabStacks.get(tabInfo.tag));
        clearTabBackStack(tabInfo.tag);
        for (int i=1; i<tmpStack.size(); i++) {
            pushTabFragment(tmpStack.get(i), tabInfo.tag);
        }

        // If the active tab is the Settings tab, we may need to pop up
        // an Add Protocol dialog if none exist.
        if (tabInfo.fragment == ProtocolStore.getInstance().settingsPanel) {
            ((SettingsFragment) tabInfo.fragment).promptAddProtocolIfNone();
        }
    }


    /**
     * The fragment field holds the tab's currently shown fragment, either its root or the top
     * pushed fragment; fragmentClass and arguments are used when it has to be instantiated.
     */
    private class TabInfo {
        private String tag;
        private Bundle arguments;
        private Fragment fragment;
        private Class fragmentClass;

        TabInfo(String tag, Class fragmentClass, Bundle args) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.arguments = args;
        }
    }

    /**
     * Supplies a zero-size placeholder view for each tab, because the visible content comes from
     * fragments placed in tabcontent.
     */
    class BlankTabContentFactory implements TabHost.TabContentFactory {
        private final Context   context;

        BlankTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
