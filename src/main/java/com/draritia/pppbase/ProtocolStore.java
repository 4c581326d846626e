/*
 * Holds the app-wide state as a singleton and persists it to state.plist in internal storage
 * through an AtomicFile. initialize must run before getInstance, and load restores the saved
 * fields, migrates older state files and reselects the previously chosen protocol set. Selecting a
 * set goes through the protocol, favorites and contacts panels, so those handles must be assigned
 * before load or selectSet runs. saveState writes the fields back, taking the chosen id from the
 * protocol panel. updateProtocols merges a freshly downloaded list with the local sets, and
 * revokeUnauthorizedSets deletes restricted sets the account may no longer open.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import androidx.core.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ProtocolStore {

    /**
     * Replaced on each initialize call and read by getInstance.
     */
    private static ProtocolStore instance;

    private ArrayList<ProtocolSet> protocolSets;
    private ArrayList<String> ignoredMessages;
    /**
     * Ignores that last only for this run, because saveState persists only ignoredMessages.
     */
    private final ArrayList<String> sessionIgnored;
    /**
     * Persisted under the key "reportedOS".
     */
    boolean osReported;
    @SuppressWarnings("WeakerAccess")
    boolean showGridlines = false;
    boolean showUserAccount = false;

    // App state & restore properties
    ArrayList<String> categories;
    ArrayList<String> categoriesLong;
    /**
     * Stored version code, compared with the installed package's code in loadState to trigger
     * upgrade resets.
     */
    int appVersionCode;
    int minGlobalAndroidVersionCode;
    ArrayList<HashMap<String, Object>> messages;
    String tosVersion;
    String tosText;
    String acceptedTOSVersion;
    /**
     * Never persisted, so isRefreshDue reports a refresh as due after every start until
     * markRefreshed runs.
     */
    private Calendar lastSyncTime;
    /**
     * Density in dots per inch, read once from the activity's display metrics.
     */
    int screenDensity;
    String useServer;
    String usePortal;

    // Handlers to GUI fragments
    TabsFragmentActivity tabsActivity;
    FavoritesFragment favoritesPanel;
    SettingsFragment settingsPanel;
    ProtocolManager protocolPanel;
    ContactsFragment contactsPanel;
    Activity activity;

    /**
     * Sets defaults that loadState keeps for any key missing from the state file.
     */
    protected ProtocolStore(TabsFragmentActivity activity) {
        tabsActivity=activity;
        protocolSets=new ArrayList<>();
        ignoredMessages=new ArrayList<>();
        sessionIgnored=new ArrayList<>();
        categories=new ArrayList<>();
        categoriesLong=new ArrayList<>();
        try {
            // If the package lookup fails, the code falls back to 0, which later sorts below any
            // installed version and so triggers the upgrade resets in loadState.
            appVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException nex) {
            Util.reportException(nex);
            appVersionCode=0;
        }
        minGlobalAndroidVersionCode=1;
        // The same sentinel that the upgrade block writes back when users must accept the terms
        // again.
        acceptedTOSVersion="0001-01-01";
        screenDensity=tabsActivity.getResources().getDisplayMetrics().densityDpi;
        useServer="https://api.service.example/";
        usePortal = "https://portal.service.example/";
    }

    public static ProtocolStore getInstance() {
        if (instance == null)
            throw new IllegalStateException("No root set for DataManager");
        return instance;
    }

    /**
     * Replaces any earlier instance, so objects holding the old one keep stale state.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static ProtocolStore initialize(TabsFragmentActivity activity) {
        instance = new ProtocolStore(activity);
        return instance;
    }

    /**
     * Restores state from state.plist, applies the target-set switch and legacy migrations, then
     * reselects the chosen set and queues app messages.
     */
    private void loadState() {
        PropertyListHandler handler;
        boolean reset;

        Util.StorageLocation storageLocation = Util.StorageLocation.Internal;
        reset = false;

        // The null argument is passed straight to the handler; its meaning depends on
        // PropertyListHandler.
        handler = new PropertyListHandler(null);

        if (!handler.readAtomicFile(new AtomicFile(Util.getStorageFile("state.plist", storageLocation)))) {
            Util.logError("State is corrupted. Resetting app data.");
            reset = true;
        }

        // On a failed read, saveState first overwrites the file with the current in-memory
        // defaults, and then a second read is tried. If that read also fails, loading stops with a
        // fatal error.
        if (reset) {
            instance.saveState();
            AtomicFile newState = new AtomicFile(Util.getStorageFile("state.plist", storageLocation));
            handler = new PropertyListHandler(null);
            if (!handler.readAtomicFile(newState)) {
                Util.reportFatalError("Unable to reset app state. Please reinstall app.");
                return;
            }
        }
        // Every key below is optional except "chosen", which saveState always writes, with -1 when
        // nothing is selected.
        HashMap<String, Object> p = (HashMap<String, Object>)handler.root;
        setProtocolSets(Util.parseProtocols(handler));
        if (p.get("categories") != null) {
            categories = (ArrayList<String>) p.get("categories");
        }
        if (p.get("categoriesLong") != null) {
            categoriesLong = (ArrayList<String>) p.get("categoriesLong");
        }
        // A missing key yields false rather than keeping the current field value.
        osReported = (p.get("reportedOS") != null) ? ((boolean)p.get("reportedOS")) : false;
        if (p.get("ignoredMessages") != null) {
            ignoredMessages = (ArrayList<String>) p.get("ignoredMessages");
        }
        if (p.get("messages") != null) {
            messages = (ArrayList<HashMap<String, Object>>)p.get("messages");
        }
        if (p.get("TOSVersion") != null) {
            tosVersion = (String)p.get("TOSVersion");
        }
        if (p.get("TOS") != null) {
            tosText = (String)p.get("TOS");
        }
        if (p.get("acceptedTOSVersion") != null) {
            acceptedTOSVersion = (String)p.get("acceptedTOSVersion");
        }
        if (p.get("useServer") != null) {
            useServer = (String)p.get("useServer");
        }
        if (p.get("usePortal") != null) {
            usePortal = (String)p.get("usePortal");
        }
        showUserAccount = (p.get("showUserAccount") != null) ? (boolean)p.get("showUserAccount") : false;
        if (p.get("appVersionCode") != null) {
            appVersionCode = (int) p.get("appVersionCode");
        }
        if (p.get("minGlobalAndroidVersionCode") != null) {
            minGlobalAndroidVersionCode = (int) p.get("minGlobalAndroidVersionCode");
        }

        int chosenId = (int)p.get("chosen");

        // Check to see if we need to force switch to the target protocol
        if (Util.hasTargetIdentifier() && Util.getTargetIdentifier() != chosenId && chosenId != -1) {
            // Runs only when a target identifier exists, differs from the saved chosen id, and a
            // set was actually chosen.
            ProtocolSet chosenSet = Util.findProtocolById(chosenId);
            ProtocolSet targetSet = Util.findProtocolById(Util.getTargetIdentifier());
            if (chosenSet != null && targetSet != null) {
                if (chosenSet.ensureLoaded()) {
                    // The chosen set is re-labelled with the target id and its data store is
                    // rewritten before it is unloaded, so the stored data carries the new id.
                    chosenSet.protocolId = Util.getTargetIdentifier();
                    chosenSet.updateDataStore();
                    chosenSet.unload();
                    // The chosen set leaves its own place and takes the target set's.
                    instance.getProtocolSets().remove(chosenSet);
                    instance.getProtocolSets().set(instance.getProtocolSets().indexOf(targetSet), chosenSet);
                    saveState();
                    // This now equals the target identifier, so the selection step below picks the
                    // moved set.
                    chosenId = chosenSet.protocolId;
                } else {
                    // If the chosen set's data cannot be loaded, the switch is abandoned and
                    // nothing is selected.
                    chosenId = -1;
                }
            } else {
                chosenId = -1;
            }
        }

        // Only old state files carry "appVersion". Forcing the code to 20 makes the upgrade block
        // below apply its under-25, under-37 and under-20200 resets whenever the installed code is
        // above 20.
        if (p.get("appVersion") != null) {

            // Legacy state files store appVersion; treat them as version code 20.
            appVersionCode = 20;

            //<editor-fold desc="App Version Code Upgrade">
            // Update each protocol set storage as needed
            int savedCode = (int) p.get("appVersion");

            // Perform each needed version fix

            // Protocols downloaded by these versions are kept in legacy external storage
            if (savedCode == 10000
                    || savedCode == 10100
                    || savedCode == 10300
                    || savedCode == 10301
            ) {
                // Only sets flagged as downloaded are moved. Sets that were never downloaded keep
                // the location they already had.
                for (ProtocolSet set : getProtocolSets()) {
                    if (set.downloaded) {
                        set.storageLocation = Util.StorageLocation.LegacyExternal;
                    }
                }
            }

            // Carry the stored restricted MD5 over to the chosen set
            if ((savedCode == 10000
                    || savedCode == 10100
                    || savedCode == 10300
                    || savedCode == 10301
                    || savedCode == 10400
                    || savedCode == 10500
                    || savedCode == 10600)
                    && chosenId > -1) {
                // Needs the chosen set to exist in the list and load successfully; otherwise the
                // saved hash is dropped.
                ProtocolSet set = Util.findProtocolInList(chosenId, instance.getProtocolSets());
                if (p.get("restrictedMD5") != null && set != null && set.ensureLoaded()) {
                    // The value is written into the set's data store and persisted by
                    // updateDataStore before the set is unloaded.
                    set.dataStore.passwordHash = (String) p.get("restrictedMD5");
                    set.updateDataStore();
                    set.unload();
                }
            }
            //</editor-fold>
        }

        // A new app version got installed. Time to reset a few things...
        if (appVersionCode < Util.getPackageInfo().versionCode) {
            // Users need to re-accept the new TOS
            if (appVersionCode < 25) {
                // Example: a stored code of 30 with a higher installed code skips this reset but
                // meets the under-37 and under-20200 conditions, so the stored account file is
                // deleted and the portal is reset.
                acceptedTOSVersion = "0001-01-01";
            }
            // Drop the stored user account
            if(appVersionCode < 37){
                Util.deleteStoredFile("account.dat", Util.StorageLocation.Internal, true);
                usePortal="https://portal.service.example/";
            }

            if(appVersionCode < 20200){
                Util.deleteStoredFile("account.dat", Util.StorageLocation.Internal, true);
                usePortal="https://portal.service.example/";
            }

            // Recording the installed code and saving it makes these resets run once per upgrade.
            appVersionCode = Util.getPackageInfo().versionCode;
            saveState();
        }

        if (chosenId > -1) {
            ProtocolSet set = Util.findProtocolInList(chosenId, instance.getProtocolSets());
            // saveState takes "chosen" from the protocol panel, so the save after selectSet is the
            // one that records this set as chosen.
            saveState();
            if (set!=null && set.ensureLoaded()) {
                set.showAlerts();
                selectSet(set, false);
                saveState();
            }
        }

        // Runs whether or not a set was selected, using the messages list restored above.
        showMessages();
    }

    private void setProtocolSets(ArrayList<ProtocolSet> protocolSets) {
        this.protocolSets = protocolSets;
    }

    /**
     * Returns true when no sync has happened this run or the last one was more than 300000 ms ago.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isRefreshDue() {
        //<editor-fold desc="isRefreshDue()">
        if (lastSyncTime == null) {
            return true;
        }

        Calendar now = Calendar.getInstance();
        long diff = now.getTimeInMillis() - lastSyncTime.getTimeInMillis();

        // Example: 240000 ms after markRefreshed gives false, and 360000 ms after gives true.
        return diff > 1000 * 60 * 5; // 5 minutes
        //</editor-fold>
    }

    ArrayList<ProtocolSet> getProtocolSets() {
        return protocolSets;
    }

    /**
     * An ignore key is the message text followed by the resource id, for example "Hello" with id
     * 42 gives "Hello42". It is checked in both the persistent and the session lists.
     */
    boolean isIgnored(int subjectResId, String message) {
        //<editor-fold desc="isIgnored(int subjectResId, String message)">
        String uniqueMsg = message + subjectResId;

        return ignoredMessages.contains(uniqueMsg) || sessionIgnored.contains(uniqueMsg);
        //</editor-fold>
    }

    /**
     * Runs loadState only when a state file exists, so a first launch keeps the constructor
     * defaults.
     */
    void load() {
        //<editor-fold desc="load()">
        Util.logCaller();

        if (Util.fileExists("state.plist", Util.StorageLocation.Internal)) {
            // In debug mode, exceptions from loadState propagate uncaught instead of resetting the
            // state.
            if (Util.getDebugMode() == Util.getDebugModeDebug()) {
                loadState();
            } else {
                try {
                    loadState();
                } catch (Exception e) {
                    // Overwrites the state file with the current in-memory values before
                    // reporting, so the next launch starts from that state.
                    instance.saveState();
                    Util.reportException(e);
                    Util.reportFatalError("State is corrupted. Resetting app data. Please re-launch.");
                }
            }
        }
        Util.setDebugMode(Util.getDebugMode());
        //</editor-fold>
    }

    /**
     * Empties both lists, so persistent ignores are also forgotten and are written out empty on
     * the next save.
     */
    void clearSessionIgnores() {
        //<editor-fold desc="clearSessionIgnores()">
        ignoredMessages.clear();
        sessionIgnored.clear();
        //</editor-fold>
    }

    /**
     * Writes the persistable fields to state.plist through AtomicFile, so a failed write never
     * leaves a half-written file.
     */
    void saveState() {
        //<editor-fold desc="saveState()">
        Util.logCaller();

        HashMap<String, Object> p = new HashMap<>();

        // The key "protocolList" is written here, but loadState does not read it by name and gets
        // the sets through Util.parseProtocols on the whole handler.
        p.put("protocolList", getProtocolSets());
        p.put("categories", categories);
        p.put("categoriesLong", categoriesLong);
        p.put("ignoredMessages", ignoredMessages);
        p.put("reportedOS", osReported);
        p.put("appVersionCode", appVersionCode);
        p.put("acceptedTOSVersion", acceptedTOSVersion);
        p.put("useServer", useServer);
        p.put("usePortal", usePortal);
        p.put("showUserAccount", showUserAccount);
        p.put("minGlobalAndroidVersionCode", minGlobalAndroidVersionCode);

        // Optional values are written only when set, so loadState keeps its defaults for them.
        if (tosVersion != null) {
            p.put("TOSVersion", tosVersion);
        }
        if (tosText != null) {
            p.put("TOS", tosText);
        }
        if (messages != null) {
            p.put("messages", messages);
        }

        // The saved selection comes from the protocol panel and not from a field of this class,
        // and -1 means nothing is chosen.
        if (protocolPanel != null && protocolPanel.protocolSet != null) {
            p.put("chosen", protocolPanel.protocolSet.protocolId);
        } else {
            p.put("chosen", -1);
        }

        AtomicFile stateFile = new AtomicFile(Util.getStorageFile("state.plist", Util.StorageLocation.Internal));
        FileOutputStream fs = null;
        try {
            Util.logDebug("Starting write for state AtomicFile");
            fs = stateFile.startWrite();
            PlistWriter.writePlist(p, fs);
            stateFile.finishWrite(fs);
        } catch (IOException | UncheckedIOException ex) {
            Util.logDebug("FAILED write for state AtomicFile");
            Util.reportException(ex);
            // The last whole state stays in place.
            stateFile.failWrite(fs);
            return;
        }

        Util.logDebug("Finished write for state AtomicFile");

        //</editor-fold>
    }

    /**
     * The oneshot flag picks the session-only list. Each add appends a new entry, and a remove
     * deletes just one occurrence, so a key added twice needs two removes.
     */
    void setIgnored(int subjectResId, String message, boolean ignored, boolean oneshot) {
        //<editor-fold desc="setIgnored(int subjectResId, String message, boolean ignored, boolean oneshot)">
        ArrayList<String> list = oneshot ? sessionIgnored : ignoredMessages;
        if (ignored) {
            list.add(message + subjectResId);
        } else {
            list.remove(message + subjectResId);
        }
        //</editor-fold>
    }

    /**
     * The three panels are updated even when set is null, which clears them, so they must be
     * non-null. After that, a null set stops here.
     */
    void selectSet(ProtocolSet set, boolean skipUpdateNotice) {
        //<editor-fold desc="selectSet(ProtocolSet set, boolean skipUpdateNotice)">
        protocolPanel.setProtocolSet(set);
        favoritesPanel.setProtocolSet(set);
        contactsPanel.setProtocolSet(set);
        if (set==null) return;
        // The protocol panel opens at the set's main group, so protocolData must be loaded;
        // loadState calls ensureLoaded first for this reason.
        protocolPanel.setGroup(set.protocolData.mainGroup);

        if (set.discontinued) { set.notifyDiscontinued(false); }
        // Setting skipUpdateNotice suppresses only the update notice; the discontinued and
        // outdated notices still appear.
        if (set.updateAvailable && !skipUpdateNotice) { set.notifyUpdateAvailable(false); }
        if (set.outdated)    { set.notifyOutdated(false); }
        //</editor-fold>
    }

    /**
     * Starts the five-minute window checked by isRefreshDue.
     */
    void markRefreshed() {
        //<editor-fold desc="markRefreshed()">
        lastSyncTime = Calendar.getInstance();
        //</editor-fold>
    }

    /**
     * Queues each stored message that is currently active, enabled for Android, within the version
     * range and, if it names a target set, has that set downloaded.
     */
    void showMessages() {
        //<editor-fold desc="showMessages()">
        if (messages != null && messages.size() != 0) {
            for (HashMap<String, Object> msg : messages) {
                // The dates are compared as strings, so both must share Util.getCurrentDate's
                // format. A message is active from its start date up to the day before its expiry
                // date.
                if ((((String) msg.get("date")).compareTo(Util.getCurrentDate())) <= 0 && !(((String) msg.get("expiredate")).compareTo(Util.getCurrentDate()) <= 0) && Util.getBooleanOption(msg, "android")) {
                    Integer minVersionCode = (Integer) msg.get("minVersionCodeForAndroid");
                    Integer maxVersionCode = (Integer) msg.get("maxVersionCodeForAndroid");
                    // Both bounds are inclusive and optional; for example, with a minimum of 30
                    // and no maximum, code 25 is skipped and code 30 is shown.
                    if ((!(minVersionCode != null && appVersionCode < minVersionCode)) && (!(maxVersionCode != null && appVersionCode > maxVersionCode))) {

                        // Check for target protocol
                        if (msg.get("targetSet") != null) {
                            ProtocolSet targetSet = Util.findProtocolById((int) msg.get("targetSet"));
                            if (targetSet == null || !targetSet.downloaded) {
                                continue;
                            }
                        }

                        Util.queueDialogMessage(R.string.appMessageSubject, (String) msg.get("message"), null, false, false, true, false);
                    }
                }
            }
        }
        //</editor-fold>
    }

    /**
     * Merges a downloaded set list with the local sets, rebuilds the category lists, then makes
     * the merged list current and saves it.
     */
    void updateProtocols(ArrayList<ProtocolSet> protocolSets, ArrayList<Pair<String, String>> cats, ProtocolSet chosen) {
        //<editor-fold desc="updateProtocols(ArrayList<ProtocolSet> protocolSets, ArrayList<Pair<String, String>> cats, ProtocolSet chosen)">
        ProtocolSet set, localSet;

        for (int i = 0; i < protocolSets.size(); i++) {
            set = protocolSets.get(i);

            // Get any local protocol set
            localSet = Util.findProtocolById(set.protocolId);

            // Only local sets that have a downloaded table of contents take part in the merge; all
            // others keep the fresh entry as it is.
            if (localSet != null && localSet.downloadedToc) {
                if (set == chosen) {
                    // For the chosen set, the local data is deleted, and the first argument is
                    // true only when the old and new data paths match.
                    if (set.getDataPath().equals(localSet.getDataPath())) {
                        localSet.deleteData(true, false);
                    } else {
                        localSet.deleteData(false, false);
                    }
                } else {
                    // Keep the local set, updated from the downloaded one
                    localSet.checkForUpdate(set);
                    // The local object stays in the list after taking the new values, so
                    // references held by panels remain valid.
                    localSet.copyFrom(set);
                    protocolSets.set(i, localSet);
                }
            }
        }

        // Local sets that are no longer offered but were downloaded are kept, flagged as
        // discontinued and appended. Sets that were not downloaded are dropped.
        for (ProtocolSet local : getProtocolSets()) {
            if (Util.findProtocolInList(local.protocolId, protocolSets) == null) {
                if (local.downloaded) {
                    local.notifyDiscontinued(false);
                    local.discontinued = true;
                    protocolSets.add(local);
                }
            }
        }

        // The two lists stay parallel, with the short name of each pair at the same index as its
        // long name.
        categories = new ArrayList<>();
        categoriesLong = new ArrayList<>();
        for (Pair<String, String> cat : cats) {
            categories.add(cat.first);
            categoriesLong.add(cat.second);
        }

        setProtocolSets(protocolSets);

        saveState();

        //</editor-fold>
    }
    /**
     * Deletes each downloaded set that has restricted data not yet stripped and no restricted
     * hash, when the account is neither QA nor verified for it. It can also queue a notice for
     * each deleted set.
     */
    public void revokeUnauthorizedSets(boolean showMessage) {
        for (ProtocolSet cPS : getProtocolSets()) {
            if (cPS.downloadedToc) {
                // Only worry about revokation if the set is downloaded.
                if ((!UserAccount.isQaOrVerified(cPS))
                        && cPS.hasRestrictedData
                        && !cPS.dataStripped
                        && !cPS.hasRestrictedMD5) {
                    if (showMessage)
                        Util.queueDialogMessage(R.string.accessRevokedSubject, Util.getFormattedString(R.string.accessRevoked, cPS.display), null, false, false, false, false);
                    settingsPanel.deleteProtocol(cPS);
                }

            }
        }
        // Runs once after the loop, even if nothing was deleted, so the settings buttons reflect
        // the current sets.
        settingsPanel.updateButtonVisibility();
    }
}
