/*
 * Runs a protocol download as a chain of asynchronous stages whose results all arrive through
 * onData, which branches on taskState. startDownload (after a terms prompt and a possible size
 * warning, unless restoreMode) or restartIndexDownload calls startIndexDownload, which fetches
 * index.plist; handleIndexResponse parses it and either refreshes the store's set list or picks
 * currentSet and calls startTocDownload, whose toc.xml leads to startFileUpdate and finally to
 * moving the files into place. Alerts and logs from every stage are queued as Messages in
 * pendingMessages and delivered by flushMessages. finishTask, reached on failures, declines,
 * cancels and onComplete, notifies the completion listener and deletes temporary data; the result
 * listener receives the finished set, or null after an index refresh.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads the protocol index, table of contents and protocol files,
 * reporting the result and completion to its listeners.
 */
public class DownloadManager extends Handler implements ProgressCallback {
    public interface CompletionListener {
        void onCompletion(DownloadManager manager);
    }

    public interface ResultListener {
        void onResult(DownloadManager manager, ProtocolSet set);
    }

    /**
     * Which download stage the next onData call belongs to; each start method sets it before
     * executing its task.
     */
    enum TaskState {
        TaskStateIndex,
        TaskStateToc,
        TaskStateFiles,
        TaskStateDone,
    }

    class DownloadTask {
        /**
         * A bad URL is logged and ends the whole download through finishTask, leaving url null on
         * the constructed task.
         */
        DownloadTask(String url, String directory, String fileName, String hash, CachedFile item, int size) {
            this.directory = directory;
            this.fileName = fileName;
            this.hash = hash;
            this.size = size;
            this.item = item;
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                Util.logError("MalformedURLException for: " + url);
                finishTask();
            }
        }

        String directory;
        String fileName;
        String hash;
        int size;
        CachedFile item;
        URL url;
    }

    /**
     * These values are used as Message.what and pick the branch in flushMessages: a dialog, a
     * debug log or an error log.
     */
    private final int MESSAGE_DIALOG = 0;
    private final int MESSAGE_DEBUG = 1;
    private final int MESSAGE_ERROR = 2;

    /**
     * Queued alerts and logs in arrival order; only flushMessages removes them, and it keeps them
     * while context is null.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<Message>();
    private CompletionListener callback;
    private ResultListener listener;
    private Context context;
    private ProgressDialog progressDialog;
    private PlistLoadTask indexTask;
    private FileDownloadTask currentTask;
    /**
     * Both are -1 after construction. startDownload sets updateIndex and setAddingIndex sets
     * addingIndex; if both are still -1 when the index arrives, handleIndexResponse treats the run
     * as an index refresh, and in the TOC stage addingIndex picks the prior set.
     */
    private int addingIndex, updateIndex;
    private boolean restoreMode;
    private ProtocolSet currentSet;
    private TaskState taskState;
    /**
     * protocolSets and headerPairs hold the parsed index so the file stage can pass them to
     * updateProtocols.
     */
    private ArrayList<Pair<String,String>> headerPairs;
    private ArrayList<ProtocolSet> protocolSets;
    /**
     * Style of the last dialog made by createProgressDialog; onValues checks it to swap a spinner
     * for a bar only once.
     */
    private int progressStyle;

    //----------------------------------------------------------------------------------------------


    private void handleIndexResponse(PropertyListHandler plistHandler) {
        ProtocolStore ps = ProtocolStore.getInstance();

        // With no parsed index the server-unavailable alert is queued and the download ends.
        if (plistHandler == null) {
            onProgress(R.string.serverUnavailableSubject, R.string.serverUnavailableMessage, false, false);
            finishTask();
            return;
        }

        protocolSets = Util.parseProtocols(plistHandler);
        headerPairs = Util.parseCategories(plistHandler);

        if ((protocolSets == null)||(headerPairs == null)) {
            onTitle("Index contains no information. Please try again momentarily.");
            finishTask();
            return;
        }
        HashMap<String, Object> indexData = (HashMap<String, Object>) plistHandler.root;
        Util.logDebug("Checking online: "+indexData.get("online"));
        // When the index reports the server offline, the alert is queued either way, but only
        // outside debug mode does the run stop here; debug mode continues with the offline index.
        if (!Util.getBooleanOption(indexData, "online")) {
            onProgress(R.string.serverUnavailableSubject, R.string.serverUnavailableMessage, false, false);
            if (Util.getDebugMode() != Util.getDebugModeDebug()) {
                finishTask();
                return;
            }
        }

        // Prepare Terms of Service
        ps.tosText = (String) indexData.get("TermsOfService");
        // Placeholders are filled first, then a preface is prepended and an override replaces the
        // whole text; with preface P and text T the result is P, a blank line, then T, unless an
        // override is set.
        ps.tosText = ps.tosText.replace("{location}", Util.getTosLocation());
        ps.tosText = ps.tosText.replace("{name}", Util.getAppFriendlyName());
        if (Util.getTosPreface() != null)
            ps.tosText = Util.getTosPreface() + "\n\n" + ps.tosText;
        if (Util.getTosOverride() != null)
            ps.tosText = Util.getTosOverride();
        ps.tosVersion = (String) indexData.get("TOSVersion");

        // The message list is replaced on every index load, not appended to.
        ps.messages = new ArrayList<>();
        ArrayList<HashMap<String, Object>> msg = (ArrayList<HashMap<String, Object>>) indexData.get("messages");
        if (msg != null)
            ps.messages.addAll(msg);

        ps.minGlobalAndroidVersionCode = Util.getIntValue(indexData, "minGlobalAndroidVersionCode");
        // Adding or updating a set: an app older than the index's global minimum version is sent
        // to the update dialog instead of downloading.
        if (addingIndex > -1 || updateIndex > -1) {
            if (ps.appVersionCode < ps.minGlobalAndroidVersionCode) {
                Util.showUpdateDialog(R.string.appUpdateRequiredSubject,
                        Util.getFormattedString(R.string.appUpdateRequiredGlobalMessage, Util.getAppFriendlyName()),
                        ("https://protocolserver.example/customAppDownload.php?platform=android&bundleID=" + Util.getAppSuffix()));
                finishTask();
                return;
            }
            // addingIndex wins when both are set; for example addingIndex 7 and updateIndex 3
            // looks up 7.
            currentSet = Util.findProtocolInList(addingIndex == -1 ? updateIndex : addingIndex, protocolSets);
            // A set the new index no longer lists cannot be downloaded.
            if (currentSet == null) {
                onStateChanged(R.string.protocolUnavailableSubject,
                    Util.getFormattedString(R.string.protocolUnavailableMessage, Util.getFormattedString(R.string.protocolUnavailableDefaultReason)),
                    false, false);
                finishTask();
                return;
            }
        } else {
            // We are refreshing the index.
            int priorAcknowledgmentID = 0;
            // The active set's acknowledgment ID is captured before updateProtocols so a change
            // brought by the new index can be detected below; it stays 0 when no set is active.
            if (Util.getActiveProtocol() != null)
                priorAcknowledgmentID = Util.requireActiveProtocol().acknowledgmentSetID;
            ps.updateProtocols(protocolSets, headerPairs, null);
            ps.markRefreshed();
            
            DialogInterface.OnClickListener dialogClickListener;
            // Only a logged-in user whose active set's acknowledgment ID changed gets the receipt
            // acknowledgment dialog; everyone else goes straight to the null result.
            if ((UserAccount.isLoggedIn()) && (Util.getActiveProtocol() != null) && (Util.requireActiveProtocol().acknowledgmentSetID != priorAcknowledgmentID))
                dialogClickListener = (dialog, which) -> onAccountRefreshClicked(dialog, which);
            else
                dialogClickListener = (dialog, which) -> onAccountSkipped(dialog, which);

            // A new terms version must be accepted first, with the chosen listener as the accept
            // action; an already accepted version runs it at once with a null dialog, which
            // neither listener reads.
            if (!(ps.tosVersion.equals(ps.acceptedTOSVersion)))
                Util.showTermsOfService(dialogClickListener, null);
            else
                dialogClickListener.onClick(null, 0);
            // This branch itself does not call finishTask; the result listener reports the refresh
            // with a null set.
            progressDialog.dismiss();
            return;
        }
        // A set marked not downloadable is refused with its own offlineReason, except in debug
        // mode.
        if (!currentSet.isDownloadable() && !Util.isDebugDebugMode()) {
            onStateChanged(R.string.protocolUnavailableSubject,
                Util.getFormattedString(R.string.protocolUnavailableMessage, currentSet.offlineReason),
                false, false);
            finishTask();
            return;
        }
        if (!currentSet.checkGooglePlay()) {
            finishTask();
            return;
        }

        // Temporary data is cleared before the table of contents is written into getTmpPath().
        currentSet.deleteTmpData();
        startTocDownload();
    }

    private ProgressDialog createProgressDialog(int style, Context context) {
        // The current activity is preferred over the passed context; with neither, null is
        // returned, which showProgress turns into a cancel.
        if (Util.getCurrentActivity() != null)
            context = Util.getCurrentActivity();
        if (context == null)
            return null;
        
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressStyle = style;
        progressDialog.setProgressStyle(style);
        // Back cancels but outside touches don't; a cancel goes to cancelDownload.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Downloading...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener( (dialogInterface) -> onProgressCancelled(dialogInterface) );
        
        return progressDialog;
    }
    
    private void flushMessages() {
        // The store's own messages are shown first, even when the queue below is kept for later.
        ProtocolStore.getInstance().showMessages();

        if (context == null)
            return; // The messages will be delivered later.

        StringBuilder sb = new StringBuilder();

        // Drains oldest first: dialogs are queued for display, errors are logged one by one, and
        // debug lines are joined, so debug messages a and b become one log of a, newline, b,
        // newline.
        while (pendingMessages.size() > 0) {
            Message msg = pendingMessages.remove(0);
            Bundle bundle = msg.getData();

            switch (msg.what) {
                case MESSAGE_DIALOG:
                    Util.queueDialogMessage(bundle.getInt("subjectResId"),
                            bundle.getString("messageString"),
                            null,
                            bundle.getBoolean("email"),
                            false,
                            false,
                            false);
                    break;
                case MESSAGE_DEBUG:
                    sb.append(bundle.getString("messageString")).append("\n");
                    break;
                case MESSAGE_ERROR:
                    Util.logError(bundle.getString("messageString"));
                    break;
            }
        }

        // Debug
        if (sb.length() == 0)
            return;

        Util.logDebugError(sb.toString());
    }

    private void startFileUpdate(ProtocolSet set, ProtocolSet priorSet) {
        // taskState changes first so the onData that ends this stage takes the file branch.
        taskState = TaskState.TaskStateFiles;
        set.downloadedToc = true;
        // downloadedToc is set before reload; a failed reload of the new set, or a given prior set
        // that ensureLoaded can't load, ends the download.
        if (!set.reload() || ((priorSet != null) && !priorSet.ensureLoaded())) {
            Util.logDebug("Failed to load sets");
            finishTask();
            return;
        }

        AppManifest manifest = set.protocolData;

        HashMap<String, CachedFile> contents = manifest.files;
        HashMap<String, CachedFile> icons = manifest.icons;

        ArrayList<DownloadTask> tasks = new ArrayList<>();

        long totalDownloadBytes = 0;
        // Every file and icon becomes one task written into the temp path, carrying the prior
        // set's entry of the same name or null, and the summed sizes are used to pick storage.
        for (CachedFile item : contents.values()) {
            Util.logDebug("Setting up for update: "+item.name);
            tasks.add(new DownloadTask(item.url, set.getTmpPath(), item.name, item.hash, (priorSet == null)?(null):(priorSet.protocolData.files.get(item.name)), item.size));
            totalDownloadBytes += item.size;
        }

        for (CachedFile icon : icons.values()) {
            Util.logDebug("Setting up for update: "+icon.name);
            tasks.add(new DownloadTask(icon.url, set.getTmpPath(), icon.name, icon.hash, (priorSet==null)?(null):(priorSet.protocolData.icons.get(icon.name)), icon.size));
            totalDownloadBytes += icon.size;
        }

        progressDialog.setMessage("Copying old files...");

        // In restoreMode no file tasks run: the task gets no DownloadTasks and the set stays in
        // internal storage.
        if (restoreMode) {
            set.storageLocation = Util.StorageLocation.Internal; // where startTocDownload put the table of contents
            currentTask = new FileDownloadTask(DownloadManager.this, Util.StorageLocation.None, null); // Indeterminate progress bar, set messages later
            currentTask.execute();
        } else {
            Util.StorageLocation dLocation = Util.chooseStorageLocation(totalDownloadBytes);
            if (dLocation == Util.StorageLocation.None) {
                // Megabytes are floored and then one is added: 5,500,000 bytes gives 5 + 1 = 6.
                Util.queueDialogMessage(R.string.outOfSpaceSubject,
                    Util.getFormattedString(R.string.notEnoughSpaceMessage, totalDownloadBytes/1024/1024+1),
                    null, false, false, false, false);
                finishTask();
            } else {
                set.storageLocation = dLocation;

                DownloadTask[] taskArray = new DownloadTask[tasks.size()];
                taskArray = tasks.toArray(taskArray);
                // priorSet goes to the task alongside each file's prior entry.
                currentTask = new FileDownloadTask(DownloadManager.this, dLocation, priorSet);
                currentTask.execute(taskArray);
            }
        }
    }

    private void startTocDownload() {
        taskState = TaskState.TaskStateToc;

        String urlStr;
        // A positive primaryKey selects the database TOC endpoint; otherwise the request names the
        // protocol ID and the index file resource.
        if (currentSet.primaryKey > 0)
            urlStr = "https://www.protocolserver.example/getTocDB.php?setPK=" + currentSet.primaryKey;
        else {
            urlStr = "https://www.protocolserver.example/getToc.php?op=replacefiles"
                    + "&protocol=" + currentSet.protocolId
                    + "&indexFile=" + Util.getFormattedString(R.string.indexFile);
        }

        urlStr += "&debug=" + Util.isDebugDebugMode();
        urlStr += "&updating=" + (updateIndex == -1);
        // The server host is sent only when useServer differs from the default API; a malformed
        // useServer is reported and the parameter left off.
        if (!(ProtocolStore.getInstance().useServer.equals("https://api.protocolserver.example/"))) {
            try {
                urlStr += "&server=" + new URL(ProtocolStore.getInstance().useServer).getHost();
            } catch (MalformedURLException e) {
                Util.reportException(e);
            }
        }
        
        // The TOC is saved as toc.xml in the set's temp path on internal storage.
        currentTask = new FileDownloadTask(DownloadManager.this, Util.StorageLocation.Internal, null);
        DownloadTask task = new DownloadTask(urlStr, currentSet.getTmpPath(), "toc.xml", null, null, 0);
        currentTask.execute(task);
    }

    /**
     * Returns at once when both listeners are null, as after cancelDownload, so further calls do
     * nothing. Otherwise the completion listener runs before queued messages are flushed, then the
     * dialog closes and the current set's temp data is deleted.
     */
    private void finishTask() {
        // No point in running this if no listener is watching
        if ((callback == null) && (listener == null))
            return;
        
    	Util.logCaller();
    	currentTask = null;
    	indexTask = null;
        notifyCompletion(this);
        flushMessages();

        progressDialog.dismiss();
        if (currentSet != null) {
            currentSet.deleteTmpData();
            currentSet = null;
        }
    }

    private void notifyCompletion(DownloadManager manager) {
        // The field is read once into a local so the null check and the call use the same
        // listener.
        CompletionListener cb = callback;
        if (cb != null)
            cb.onCompletion(manager);
    }

    private void notifyResult(DownloadManager manager, ProtocolSet set) {
        ResultListener ls = listener;
        if (ls != null)
            ls.onResult(manager, set);
    }

    /**
     * sizeBytes is shown in megabytes as a double, so 15,728,640 bytes reads as 15.0; accepting
     * starts the index download and declining ends the task.
     */
    void showSizeWarning(double sizeBytes)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Util.getCurrentActivity());
        builder.setMessage(Util.getFormattedString(R.string.sizeWarning, sizeBytes/1024.0/1024.0))
               .setTitle(R.string.sizeWarningSubject)
               .setCancelable(true)
               .setPositiveButton(R.string.download, (dialog, which) -> onSizeWarningAccepted(dialog, which))
               .setNegativeButton(R.string.cancel, (dialog, which) -> onSizeWarningDeclined(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    //----------------------------------------------------------------------------------------------

    void setContext(Context context) {
        // A null context only stores null, which makes flushMessages hold its queue. With a
        // context, the dialog is shown again if the file or index task is still running.
        this.context = context;
        if (context == null)
            return;

        // Do we need to request the downloadProgress amount again?
        if (((currentTask != null)&&
        	(currentTask.getStatus() == AsyncTask.Status.RUNNING))||
        	((indexTask != null)&&
        	(indexTask.getStatus() == AsyncTask.Status.RUNNING))) {
            showProgress();
        }
    }

    void setCallback(CompletionListener listener) {
        this.callback = listener;
    }

    void setListener(ResultListener listener) {
        this.listener = listener;
    }

    void setAddingIndex(int index) {
        this.addingIndex = index;
    }

    void restartIndexDownload(int index) {
        setAddingIndex(index);
        startIndexDownload();
    }

    //----------------------------------------------------------------------------------------------

    DownloadManager(Context context, ResultListener listener, CompletionListener callback) {
        setListener(listener);
        setCallback(callback);

        progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER, context);
        // Both indices start at -1, the unset value the index and TOC stages check.
        addingIndex = -1;
        updateIndex = -1;
        currentSet = null;
        setContext(context);
    }

    //----------------------------------------------------------------------------------------------

    private void showProgress() {
        // Nothing is shown without a file task or a context. If no dialog can be made, the
        // download is cancelled rather than left running unseen.
        if (currentTask == null)
            return;

        if (context == null)
            return;

        if (progressDialog == null)
            progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER, context);

        if (progressDialog == null) {
            cancelDownload();
            return;
        }

        progressDialog.show();
    }

    private void onDownloadConfirmed(DialogInterface dialog, int id) {
        // User clicked the Yes button.
        ProtocolSet set = Util.findProtocolById(updateIndex);

        // Reached by accepting the terms. A positive totalSize first goes through showSizeWarning;
        // zero or less starts the index download directly.
        if (set.totalSize > 0) {
            dialog.dismiss();
            showSizeWarning(set.totalSize);
        } else {
            startIndexDownload();
        }
    }

    private void onDownloadDeclined(DialogInterface dialog, int id) {
        // User clicked the Cancel button.
        finishTask();
    }

    private void onProgressCancelled(DialogInterface dialog) {
        Util.logCaller();
        cancelDownload();
    }

    private void onSizeWarningAccepted(DialogInterface dialog, int which) {
        startIndexDownload();
        dialog.dismiss();
    }

    private void onSizeWarningDeclined(DialogInterface dialog, int which) {
        finishTask();
        dialog.dismiss();
    }

    private void onIndexLoaded(PlistLoadTask task, PropertyListHandler plistData) {
        handleIndexResponse(plistData);
    }

    private void onAccountRefreshedWithSet(Boolean success) {
        notifyResult(this, currentSet);
        flushMessages();
    }

    private void onAccountRefreshedWithoutSet(Boolean success) {
        notifyResult(this, null);
        flushMessages();
    }

    private void onAccountRefreshClicked(DialogInterface dialog, int which) {
        // The acknowledgment callback is moved onto the main thread before reporting a null
        // result.
        UserAccount.showReceiptAckDialog(Util.getActiveProtocol(), (success) -> Util.getMainActivity().runOnUiThread(() -> onAccountRefreshedWithoutSet(success)));
        progressDialog.dismiss();
    }

    private void onAccountSkipped(DialogInterface dialog, int which) {
        notifyResult(this, null);
        flushMessages();
    }

    // Progress callback interface

    @Override
    public void onMessage(String str) {
        // Messages will be held until the progressDialog goes away.
        Bundle bundle = new Bundle();
        // Debug text is queued as MESSAGE_DEBUG and also logged at once.
        bundle.putString("messageString", str);
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = MESSAGE_DEBUG;
        pendingMessages.add(msg);
        Util.logDebug("DEBUG: "+str);
    }

    @Override
    public void onCode(int code) {
        // The dialog max is in kilobytes: a code of 2,048,000 sets 2000; zero or negative falls
        // back to 100.
        if (code > 0) progressDialog.setMax(code/1024);
        else progressDialog.setMax(100);
    }

    @Override
    public void onTitle(String str) {
        // Messages will be held until the progressDialog goes away.
        if (currentSet != null) str += "\n\nDownloading protocol: " + currentSet.display + "\n";
        // Queued as MESSAGE_ERROR, so flushMessages logs it as an error rather than showing a
        // dialog; the protocol name is added when a set is in progress.
        Bundle bundle = new Bundle();
        bundle.putString("messageString", str);
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = MESSAGE_ERROR;
        pendingMessages.add(msg);
        Util.logDebug("ERROR: " + str);
    }

    @Override
    public void onException(Exception ex) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The text holds stack frame 3 of the current thread plus the exception, and goes through
        // onTitle as an error.
        onTitle("Unexpected exception at " + trace[3].toString() + ":\n" + ex.toString());
    }

    @Override
    public void onStateChanged(int subjectResId, String str, boolean showSupport, boolean appendDownload) {
        // Alerts are stored until the messages are flushed.

        if (appendDownload && (currentSet != null))
            str += "\n\nDownloading protocol: " + currentSet.display + "\n";
        // Queued as MESSAGE_DIALOG with its subject and support-email flag; the protocol name is
        // appended only when appendDownload is true and a set is current.
        Bundle bundle = new Bundle();
        bundle.putString("messageString", str);
        bundle.putInt("subjectResId", subjectResId);
        bundle.putBoolean("email", showSupport);
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = MESSAGE_DIALOG;
        pendingMessages.add(msg);
        Util.logDebug("ALERT: "+str);
    }

    @Override
    public void onComplete() {
        Util.logCaller();
        finishTask();
    }

    @Override
    public void onData(ByteArrayOutputStream baos) {
        Util.logDebug("state = "+taskState);
        ProtocolStore ps = ProtocolStore.getInstance();

        // Each stage's task ends here; taskState decides what the downloaded data means.
        switch (taskState) {
            case TaskStateIndex:
                // Report OS now, if not previously reported
                if (!ps.osReported) {
                    // osReported turns true once and is saved, so later index URLs send new=false.
                    ps.osReported = true;
                    ps.saveState();
                }

                // Process index
                indexTask = new PlistLoadTask((t, data) -> onIndexLoaded(t, data));
                // index.plist is read back from internal storage and parsed by PlistLoadTask, an
                // AsyncTask whose callback leads to handleIndexResponse.
                indexTask.execute(new File[]{Util.getStorageFile("index.plist", Util.StorageLocation.Internal)});
                break;

            case TaskStateToc: {
                // With addingIndex set, the stored set with that ID is the prior set; with only
                // updateIndex set there is none; with neither, the stage reports an error and
                // ends.
                ProtocolSet priorSet = null;

                if (addingIndex > -1)
                    priorSet = Util.findProtocolById(addingIndex);
                else if (updateIndex > -1)
                    priorSet = null;
                else {
                    onTitle("TaskStateToc with _adding and _update both -1");
                    finishTask();
                    break;
                }
                
                // Prepares the download
                startFileUpdate(currentSet, priorSet);
                break;
            }
            case TaskStateFiles: {
                // The lock is taken on the prior set when adding, else on currentSet, while the
                // temp folder is moved to the data path in the same storage location; a failed
                // move is logged and the stage carries on.
                ProtocolSet lastProtocolSet = currentSet;
                if (addingIndex > -1)
                    lastProtocolSet = Util.findProtocolById(addingIndex);
                synchronized (lastProtocolSet) {
                    String srcTmp = currentSet.getTmpPath();
                    if (!Util.moveStoredFile(srcTmp, currentSet.storageLocation, currentSet.getDataPath(), currentSet.storageLocation))
                        Util.logError("Failed to rename tmp folder.");
                }
                // After the move the set is marked downloaded, its text loaded and old messages
                // cleared before the store takes the new list with this set and selects it.
                currentSet.downloaded = true;
                currentSet.loadExtractedText();

                // Clear any existing messages from this download. They'll load now.
                currentSet.clearAllMessages();

                // Get ready to post alerts
                ps.updateProtocols(protocolSets, headerPairs, currentSet);
                ps.selectSet(currentSet, false);
                ps.saveState();
                currentSet.showAlerts();
            
                // Log the download now this value is set.
                UserAccount.queueDownloadLog(currentSet);
                
                // Update the receipt            
                if (UserAccount.isLoggedIn()) {
                    // Logged-in users get the log sent and the receipt dialog, whose callback
                    // reports the result later on the main thread; others get the result and
                    // messages right away.
                    UserAccount.sendDownloadLog(currentSet, true, null);
                    UserAccount.showReceiptAckDialog(currentSet, (success) -> Util.getMainActivity().runOnUiThread(() -> onAccountRefreshedWithSet(success)));
                } else {
                    notifyResult(DownloadManager.this, currentSet);
                    flushMessages();
                }
                // The progress dialog closes in both cases, and the refresh is recorded last.
                progressDialog.dismiss();

                ps.markRefreshed();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onProgress(int subjectResId, int messageResId, boolean showSupport, boolean appendDownload) {
        onStateChanged(subjectResId, Util.getFormattedString(messageResId), showSupport, appendDownload);
    }

    @Override
    public void onValues(Integer... value) {
        // value[0] is the progress in bytes, value[1] the current file index, value[2] the file count.
        if (value.length > 2 && value[2] > 1) {
            // The first multi-file update swaps the spinner for a horizontal bar, copying the old
            // max. Without a current activity it returns and skips this update entirely.
            if (progressStyle == ProgressDialog.STYLE_SPINNER) {
                // We are converting from unbounded -> bounded progress style.
                ProgressDialog oldDialog = progressDialog;

                if (Util.getCurrentActivity() == null)
                    return;

                progressDialog = createProgressDialog(ProgressDialog.STYLE_HORIZONTAL, context);
                progressDialog.setMax(oldDialog.getMax());
                progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
                showProgress();
                oldDialog.dismiss();
            }

            // value[1] counts from zero: index 1 of 5 files shows Downloading 2 of 5...
            String status = "Downloading " + (value[1] + 1) + " of " + value[2] + "...";
            progressDialog.setMessage(status);
        }

        // Progress is in kilobytes like the max: 3,145,728 bytes shows 3072.
        if (progressDialog != null)
            progressDialog.setProgress(value[0] / 1024);
    }

    //----------------------------------------------------------------------------------------------

    void startDownload(int index, boolean restoreMode) {
        // updateIndex names the set; restoreMode skips the terms and size prompts and fetches the
        // index at once, while otherwise accepting the terms leads to onDownloadConfirmed.
        updateIndex = index;
        this.restoreMode = restoreMode;
        if (restoreMode) {
            startIndexDownload();
        } else {
            Util.showTermsOfService(
                    (dialog, which) -> onDownloadConfirmed(dialog, which),
                    (dialog, which) -> onDownloadDeclined(dialog, which)
            );
        }
    }

    void startIndexDownload() {
        // Check network connectivity.
        if (!Util.isConnected()) {
            // With no connection the alert is queued and the download ends before any request.
            onProgress(
                    R.string.noNetworkConnectionSubject,
                    R.string.noNetworkConnectionMessage,
                    false,
                    false
            );
            finishTask();
            return;
        }

        taskState = TaskState.TaskStateIndex;

        // Prepare initial server query for OS report (if necessary)
        String urlStr = "https://www.protocolserver.example/getIndexDB.php?device=android&os=" + Build.VERSION.SDK_INT;
        // new tells the server whether the OS is still unreported; onData's index stage sets
        // osReported once index data arrives.
        urlStr += "&new="+(!ProtocolStore.getInstance().osReported);

        // What mode?
        urlStr += "&debug=" + (Util.getDebugMode() == Util.getDebugModeDebug());
        
        // setMeta is added only when a target identifier exists.
        if (Util.hasTargetIdentifier())
            urlStr += "&setMeta=" + Util.getTargetIdentifier();

        if (!(ProtocolStore.getInstance().useServer.equals("https://api.protocolserver.example/"))) {
            try {
                urlStr += "&server=" + new URL(ProtocolStore.getInstance().useServer).getHost();
            } catch (MalformedURLException e) {
                Util.reportException(e);
            }
        }
        
        // index.plist goes to the internal storage root (empty directory), where onData reads it
        // back.
        currentTask = new FileDownloadTask(DownloadManager.this, Util.StorageLocation.Internal, null);
        DownloadTask task = new DownloadTask(urlStr, "", "index.plist", null, null, 0);
        currentTask.execute(task);

        // showProgress runs after execute so currentTask is already set when it checks.
        showProgress();
    }

    void cancelDownload() {
        Util.logCaller();

        // Only one task is cancelled: the file task if running, else the index task. finishTask
        // runs while the listeners are still set, then both are cleared so any later finishTask
        // call returns at once.
        if ((currentTask != null) && (currentTask.getStatus() == AsyncTask.Status.RUNNING))
            currentTask.cancel(true);
        else if ((indexTask != null) && (indexTask.getStatus() == AsyncTask.Status.RUNNING))
            indexTask.cancel(true);
        finishTask();
        setListener(null);
        setCallback(null);
    }
}
