/*
 * Shows the known protocol sets in a single-choice list and lets the user select, add, update and
 * delete them, with Help and E-Mail menus alongside. Button taps and menu picks start work through
 * the one downloadManager field. Each flow either creates a DownloadManager and starts an index or
 * protocol download, or, when one is already running, rebinds that manager's context, result
 * listener and completion callback so the running work reports to the new flow. Result listeners
 * and onCompletion set the field back to null, so the next flow builds a fresh manager. An update
 * pass fills pendingUpdates, and showUpdateDialog takes one queued set at a time, called again
 * after each download ends or the user declines.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import java.util.ArrayList;

/**
 * Acts as its own DownloadManager.CompletionListener, so every manager it creates with "this"
 * calls onCompletion when a download ends.
 */
public class SettingsFragment extends ListFragment implements PdfViewContract, DownloadManager.CompletionListener {
    /**
     * Both buttons are null until onCreateView runs; the flow methods use them without a null
     * check, so they must not run before the view exists.
     */
    private ImageButton addButton;
    private ImageButton updateButton;
    /**
     * Null means no update pass is running; otherwise it is a queue of sets still to offer, taken
     * from the front by showUpdateDialog(null).
     */
    private ArrayList<ProtocolSet> pendingUpdates;
    private String navTag;

    /**
     * At most one download is tracked. A non-null value means work is in flight, and new flows
     * take it over instead of starting a second manager.
     */
    private DownloadManager downloadManager;

    @Override
    public boolean isSelectionValid() {
        // This tab has no selection that can be invalid, so it always reports true.
        return true;
    }

    @Override
    public void onReset() {
    }

    /**
     * Result listener for startProtocolDownload when it had to fetch the index first or took over
     * a busy manager. It clears the field and runs startProtocolDownload again, which then builds
     * a new manager instead of rebinding the finished one.
     */
    private void retryDownloadCheck(DownloadManager manager, ProtocolSet set) {
        downloadManager = null;
        startProtocolDownload();
    }

    /**
     * Result listener for the targeted protocol download. It rebuilds the list, re-enables Add,
     * swaps Add for Update, and shows the protocol's task dialog before any password prompt.
     */
    private void onProtocolDownloaded(DownloadManager manager, ProtocolSet set) {
        Util.logCaller();
        downloadManager = null;
        refreshProtocolList();
        addButton.setEnabled(true);
        updateButtonVisibility();
        new ProtocolTask(set).show();
        // A set with a restrictedMD5 value also asks for a password, after the task dialog has
        // been opened.
        if (set.protocolData.restrictedMD5 != null)
            Util.promptPassword(R.string.restrictedContentPromptInitial);
    }

    /**
     * Clears the field before checkForUpdates, so a Yes in the update dialogs starts its own
     * download instead of rebinding this finished index manager.
     */
    private void onUpdateCheckFinished(DownloadManager manager, ProtocolSet set) {
        downloadManager = null;
        checkForUpdates();
    }

    /**
     * The follow-up touches the list and opens dialogs, so it is posted to the main activity's UI
     * thread.
     */
    private void onDownloadComplete(DownloadManager manager, ProtocolSet set) {
        Util.logCaller();
        Util.getMainActivity().runOnUiThread(() -> onProtocolDownloadFinished(set));
    }

    /**
     * Installed by downloadProtocol when a manager was busy. Once that work ends, the field is
     * cleared and the same set id is requested again, this time with a fresh manager.
     */
    private void continueDownload(int protocolId, DownloadManager m, ProtocolSet s) {
        downloadManager = null;
        downloadProtocol(protocolId);
    }

    /**
     * Runs on the UI thread after a set download. It may select the set, shows its task dialog,
     * rebuilds the list, then continues any update pass.
     */
    private void onProtocolDownloadFinished(ProtocolSet set) {
        downloadManager = null;
        ProtocolStore dataManager = ProtocolStore.getInstance();
        // The downloaded set becomes selected only in debug mode, when nothing is active, or when
        // it has the active set's protocolId. Otherwise the user's current choice is left alone.
        if (Util.isDebugDebugMode() || Util.getActiveProtocol() == null || Util.getActiveProtocol().protocolId == set.protocolId)
            dataManager.selectSet(set, false);
        new ProtocolTask(set).show();
        refreshProtocolList();
        // If an update pass is running, the next queued update is offered too.
        if (pendingUpdates != null)
            showUpdateDialog(null);
        if (set.protocolData.restrictedMD5 != null)
            Util.promptPassword(R.string.restrictedContentPromptInitial);
    }

    /**
     * onClick event handler for the Add button.
     */
    private void onAddClicked(View view) {
        // Shares startAddFlow with the "Yes" answer of promptAddProtocolIfNone, so both go through
        // the same enabled-button guard.
        startAddFlow();
    }

    /**
     * onClick event handler for the Update button.
     */
    private void onUpdateClicked(View view) {
        // All Update button logic, including the double-tap guard, lives in startUpdateFlow.
        startUpdateFlow();
    }

    private void onEmailOptionSelected(final String[] items, DialogInterface dialog, int which) {
        // items is the array the dialog shows, so which indexes the tapped label. handleMenuAction
        // dispatches on that text.
        handleMenuAction(items[which]);
    }

    private void showEmailDialog(final View view) {
        ArrayList<String> optionList = new ArrayList<String>();
        // In the general build this entry always appears. In a targeted build it appears only once
        // a protocol is active.
        if (!Util.hasTargetIdentifier() || Util.getActiveProtocol() != null)
            optionList.add("Report Outdated Protocol");
        optionList.add("Share This App");
        optionList.add("Ask a Question");
        optionList.add("Report a Bug");
        // setItems needs an array, so the list is copied into one sized to match.
        final String[] items = new String[optionList.size()];
        optionList.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Send E-Mail...");
        // The labels here must equal case strings in handleMenuAction exactly, since the switch
        // has no default and an unmatched label does nothing.
        builder.setItems(items, (dialog, which)-> onEmailOptionSelected(items, dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the Help menu from the current flags and debug mode. Each label is also the key
     * handleMenuAction switches on, so a renamed entry must be renamed in both places.
     */
    private void showHelpDialog(View view) {
        ArrayList<String> optionList = new ArrayList<String>();
        // Account entries appear only when the store's showUserAccount flag is on or in debug
        // mode, and they read Sign in or My Account depending on login state.
        if (ProtocolStore.getInstance().showUserAccount || Util.getDebugMode() == Util.getDebugModeDebug()) {
            if (UserAccount.isLoggedIn())
                optionList.add("My Account...");
            else
                optionList.add("Sign in...");
        }
        optionList.add("Read App Messages");
        optionList.add("Visit Website");
        optionList.add("Terms of Service (Website)");
        optionList.add("Copyright Notices (Website)");
        optionList.add("Downloading Updates");
        if (Util.isAgency())
            optionList.add("Can't Find My Protocols");

        ProtocolSet protocolSet = Util.getActiveProtocol();

        // The general build only explains how to request or delete protocols. A targeted build
        // offers direct deletion of the active set instead.
        if (!Util.hasTargetIdentifier()) {
            optionList.add("Requesting Protocols");
            optionList.add("Deleting Protocols");
        } else {
            if (protocolSet != null)
                optionList.add("Delete Protocol");
            if (!ProtocolStore.getInstance().showUserAccount) {
                // Acknowledgement entries need account display off and an active set with
                // receiptAcknowledgements. The not-yet-acknowledged label comes from a string
                // resource rather than a literal.
                if (protocolSet != null && protocolSet.protocolData.receiptAcknowledgements != null) {
                    if (protocolSet.isAcknowledged())
                        optionList.add("Reacknowledge Receipt");
                    else
                        optionList.add(Util.getFormattedString(R.string.acknowledgeReceipt));
                }
            }
        }

        // Debug mode sees every DEBUG and BETA entry, Beta mode sees only the BETA entries, and
        // other modes see neither.
        if (Util.getDebugMode() == Util.getDebugModeDebug()) {
            optionList.add("DEBUG: Force update");
            optionList.add("DEBUG: Toggle Gridlines");
            optionList.add("DEBUG: SetDPI");
            optionList.add("DEBUG: Set DebugMode to Debug");
        }

        if (Util.getDebugMode() == Util.getDebugModeDebug() || Util.getDebugMode() == Util.getDebugModeBeta()) {
            optionList.add("BETA: Set DebugMode to Beta");
            optionList.add("BETA: Set DebugMode to None");
        }

        if (Util.getDebugMode() == Util.getDebugModeDebug()) {
            optionList.add("DEBUG: Use Live Server");
            optionList.add("DEBUG: Use Dev Server");
            optionList.add("DEBUG: Use Blue/Green Server");
            optionList.add("DEBUG: Use Localhost Server");
        }

        final String[] items = new String[optionList.size()];
        optionList.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Help...");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleMenuAction(items[which]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Prompts the user about every update that is available.
     */
    private void checkForUpdates() {
        // Re-enable the buttons before going any further
        addButton.setEnabled(true);
        // Re-enabled here because startUpdateFlow disabled both buttons and this path does not
        // pass through onCompletion first.
        updateButton.setEnabled(true);
        // A new list each pass drops anything left over from an earlier, unfinished pass.
        pendingUpdates = new ArrayList<ProtocolSet>();
        ProtocolStore dataManager = ProtocolStore.getInstance();

        ArrayList<ProtocolSet> updateList = dataManager.getProtocolSets();
        // Queues every set flagged updateAvailable, in the store's order. That order is the order
        // the dialogs appear.
        for (ProtocolSet set : updateList)
            if (set.updateAvailable)
                pendingUpdates.add(set);

        // An empty queue is set back to null, so onCompletion and onProtocolDownloadFinished will
        // not reopen the dialog, and the user is told there are no updates.
        if (pendingUpdates.size() == 0) {
            pendingUpdates = null;
            Util.reportWithResource(R.string.noUpdatesAvailableSubject,
                    R.string.noUpdatesAvailableMessage, null, false, false, false, false);
        }

        // Starts the chain. Each later dialog is triggered by a No answer or by the end of the
        // previous download.
        if (pendingUpdates != null)
            showUpdateDialog(null);
    }

    /**
     * Dispatches a tapped E-Mail or Help menu label to its action by exact string match. Labels
     * with no case are ignored.
     */
    private void handleMenuAction(String menuAction) {
        String applicationName = Util.getAppFriendlyName();
        ProtocolStore dataManager = ProtocolStore.getInstance();
        switch (menuAction) {
            case "Report Outdated Protocol":
                reportOutdatedProtocol();
                break;
            case "Downloading Updates":
                Util.showToast("Tap the Update button to download protocol updates. If it doesn't find an "
                        + "update for your protocol and you believe this to be an error then tap the"
                        + " E-Mail button and choose \"Report Outdated Protocol\".", Toast.LENGTH_LONG);
                break;
            case "Read App Messages":
                // Clears the session ignore list before showing the messages.
                dataManager.clearSessionIgnores();
                dataManager.showMessages();
                break;
            case "Sign in...":
                UserAccount.showLoginDialog(null, null, true, null);
                break;
            case "My Account...": {
                AccountNavigator navigator = AccountNavigator.newInstance();
                navigator.show(requireActivity().getSupportFragmentManager(), "userAccountView");
                break;
            }
            case "Can't Find My Protocols":
                Util.showUpdateDialog(R.string.googlePlayGenericSubject, "If your protocols are listed on https://www.protocols.example but are missing here then they are not sponsored in PPP Agency. They can be found in Paramedic Protocol Provider.", "https://play.google.com/store/apps/details?id=com.example.paramedicprotocolprovider");
                break;
            case "Requesting Protocols":
                Util.showToast("To request a protocol please visit https://www.protocols.example", Toast.LENGTH_LONG);
                break;
            case "Deleting Protocols":
                Util.showToast("To delete a protocol press down on it for the context menu.", Toast.LENGTH_LONG);
                break;
            case "Visit Website":
                Util.openUrl("https://www.protocols.example");
                break;
            case "Share This App":
                // The share message has no recipient, unlike the question and bug report messages,
                // which go to the support address.
                Util.sendEmail(null, applicationName + " app", "I've been using this app, '" + applicationName + "' to view EMS protocols on my mobile device. Visit https://www.protocols.example for more info!", false, null);
                break;
            case "Ask a Question":
                Util.sendEmail("support@protocols.example", "A question regarding " + applicationName,
                        "I have a question regarding " + applicationName + ":\n\n\n", true, null);
                break;
            case "Report a Bug":
                Util.sendEmail("support@protocols.example", applicationName + " bug report", "Please describe the bug (including what happened and what you were doing when it happened) in detail below:\n\n\n", true, null);
                break;
            case "Acknowledge Receipt":
            case "Reacknowledge Receipt":
                // Re-opens the task dialog for whichever set is active when the entry is tapped.
                new ProtocolTask(Util.getActiveProtocol()).show();
                break;
            case "DEBUG: Force update": {
                // Deletes the active set's extracted text, then downloads it again. With nothing
                // active, nothing happens.
                ProtocolSet s = Util.getActiveProtocol();
                if (s != null) {
                    s.deleteExtractedText();
                    downloadProtocol(s.protocolId);
                }
                break;
            }
            case "Delete Protocol": {
                // Deletes the set that is active when Confirm is pressed, then fixes button
                // visibility for targeted builds.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Delete protocol contents?")
                        .setTitle("Delete Protocol")
                        .setCancelable(true)
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteProtocol(Util.getActiveProtocol());
                                updateButtonVisibility();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            case "DEBUG: Toggle Gridlines":
                // Flips the shared store flag read elsewhere. Nothing is saved here.
                dataManager.showGridlines = !ProtocolStore.getInstance().showGridlines;
                break;
            case "DEBUG: SetDPI": {
                // The input accepts digits only, and the prompt shows the device's own densityDpi
                // as the default.
                final EditText input = new EditText(Util.getCurrentActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                final int defDpi = getResources().getDisplayMetrics().densityDpi;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Which DPI should the PDFRenderer use? Default is " + defDpi).setTitle("DPI to use?")
                        .setView(input).setCancelable(true)
                        .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Text that does not parse, such as an empty field, falls back to
                                // the device density. A parsed value of 0 or less is also
                                // replaced, so "0" gives defDpi.
                                try {
                                    dataManager.screenDensity = Integer.parseInt(input.getText().toString());
                                } catch (Exception x) {
                                    dataManager.screenDensity = defDpi;
                                }
                                if (dataManager.screenDensity <= 0)
                                    dataManager.screenDensity = defDpi;
                            }
                        }
                        ).setNegativeButton("Cancel", null);
                AlertDialog alert = builder.create();
                alert.show();
                // The window exists only after show(), so the soft keyboard can only be forced
                // visible at this point.
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
            }
            case "DEBUG: Set DebugMode to Debug":
                // Each mode change is confirmed with a short toast.
                Util.setDebugMode(Util.getDebugModeDebug());
                Util.showToast("DebugMode set to Debug.", Toast.LENGTH_SHORT);
                break;
            case "BETA: Set DebugMode to Beta":
                Util.setDebugMode(Util.getDebugModeBeta());
                Util.showToast("DebugMode set to Beta.", Toast.LENGTH_SHORT);
                break;
            case "BETA: Set DebugMode to None":
                Util.setDebugMode(Util.getDebugModeNone());
                Util.showToast("DebugMode set to None.", Toast.LENGTH_SHORT);
                break;
            case "DEBUG: Use Live Server":
                // Each server choice sets both the API and the portal base, then saves the store
                // state.
                dataManager.useServer = "https://api.protocols.example/";
                dataManager.usePortal = "https://portal.protocols.example/";
                dataManager.saveState();
                break;
            case "DEBUG: Use Dev Server":
                dataManager.useServer = "https://api.dev.protocols.example/";
                dataManager.usePortal = "https://portal.dev.protocols.example/";
                dataManager.saveState();
                break;
            case "DEBUG: Use Blue/Green Server":
                dataManager.useServer = "https://production-bluegreen.protocols.example/";
                dataManager.usePortal = "https://portal-bluegreen.protocols.example/";
                dataManager.saveState();
                break;
            case "DEBUG: Use Localhost Server":
                // The localhost choice queues an explanatory alert before switching both bases and
                // saving.
                Util.queueDialogMessage(R.string.alertSubject,
                        getString(R.string.localhostServer),
                        null, false, false, false, false);
                dataManager.useServer = "http://10.0.2.2:8000/";
                dataManager.usePortal = "http://10.0.2.2:3000/";
                dataManager.saveState();
                break;
            case "Terms of Service (Website)":
                Util.openUrl(Util.getTosLocation());
                break;
            case "Copyright Notices (Website)":
                Util.openUrl(Util.getCopyrightLocation());
                break;
        }
    }

    private void startAddFlow() {
        // Uses the button's enabled state as a busy flag, so a second tap or the prompt's Yes does
        // nothing while a flow runs.
        if (!addButton.isEnabled()) return;
        Util.logCaller();
        addButton.setEnabled(false);
        // A targeted build allows only one protocol. If one is active, an error is logged and the
        // flow stops.
        if (Util.hasTargetIdentifier()) {
            if (Util.getActiveProtocol() != null) {
                Util.logError(Util.getFormattedString(R.string.protocolAlreadyAddedMessage));
                return;
            }
            // Targeted builds download their fixed protocol directly through
            // startProtocolDownload.
            startProtocolDownload();
        } else {
            updateButton.setEnabled(false);
            // The general build opens the add screen at once unless the store says a refresh is
            // due. In that case the index is fetched first, and onIndexReadyForAdd opens the
            // screen.
            if (!ProtocolStore.getInstance().isRefreshDue()) {
                openAddProtocolActivity();
                return;
            }
            DownloadManager.ResultListener cb = (m, s) -> onIndexReadyForAdd(m, s);
            // With a download already running, the manager is rebound so its result opens the add
            // screen instead of starting a second index download.
            if (downloadManager == null) {
                downloadManager = new DownloadManager(getActivity(), cb, this);
                downloadManager.startIndexDownload();
            } else {
                downloadManager.setContext(getActivity());
                downloadManager.setListener(cb);
                downloadManager.setCallback(this);
            }
        }
    }

    private void startUpdateFlow() {
        // Both buttons stay disabled until checkForUpdates or onCompletion re-enables them.
        if (!updateButton.isEnabled()) return;
        addButton.setEnabled(false);
        updateButton.setEnabled(false);
        DownloadManager.ResultListener cb = (DownloadManager m, ProtocolSet s) -> onUpdateCheckFinished(m, s);

        // Fetches the index and then runs checkForUpdates. A running download is taken over rather
        // than doubled.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(getActivity(), cb, this);
            downloadManager.startIndexDownload();
        } else {
            downloadManager.setContext(getActivity());
            downloadManager.setListener(cb);
            downloadManager.setCallback(this);
        }
    }

    private void openAddProtocolActivity() {
        // The add screen is a separate activity built from the application context.
        Intent intent = new Intent(Util.getAppContext(), AddProtocolActivity.class);
        startActivity(intent);
    }

    /**
     * Works through the cases in order and stops at the first match: nothing selected,
     * discontinued, update available, outdated, refresh due, known update information. Only if
     * none applies does it ask the user.
     */
    private void reportOutdatedProtocol() {
        ProtocolStore d = ProtocolStore.getInstance();
        ProtocolSet activeSet = Util.getActiveProtocol();
        if (activeSet == null) {
            Util.reportWithResource(R.string.reportOutdatedProtocolSubject,
                    R.string.reportOutdatedProtocolNoneSelectedMessage, null, false, false,
                    false, false);
            return;
        }
        if (activeSet.discontinued) {
            activeSet.notifyDiscontinued(true);
            return;
        }
        if (activeSet.updateAvailable) {
            activeSet.notifyUpdateAvailable(true);
            return;
        } else if (activeSet.outdated) {
            activeSet.notifyOutdated(true);
            return;
        }
        // When a refresh is due, the user is told to refresh before reporting, since the outdated
        // flags above may be stale.
        if (d.isRefreshDue()) {
            Util.reportWithResource(R.string.reportOutdatedProtocolSubject,
                    R.string.reportOutdatedProtocolNeedsRefreshMessage, null, false, false,
                    false, false);
            return;
        }
        String updateInformation = activeSet.updateInformation;
        if (updateInformation != null) {
            // Known update information is shown with the set's display name instead of asking the
            // user to report.
            Util.queueDialogMessage(R.string.reportOutdatedProtocolSubject,
                    Util.getFormattedString(R.string.reportOutdatedProtocolUpdateInformationMessage,
                            activeSet.display,
                            updateInformation),
                    null, false, false, false, false);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Do you believe that the protocol for " + activeSet.display + " is out of date?")
                .setTitle("Report Outdated Protocol")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes opens a prefilled update request, with the set's display name in the
                        // subject.
                        Util.sendEmail("support@protocols.example", "Update Request: " + activeSet.display,
                                "Please be as detailed as possible about what needs to be updated. Please include:\n"
                                        + "*If this is a new update, when does it take effect?\n*If there's been a "
                                        + "general update, which protocols have changed?\n*If a protocol is "
                                        + "missing, which one?\n*If a protocol is wrong or out of date, which "
                                        + "one and what is wrong?\n\nFinally, please check your e-mail for "
                                        + "follow-up questions and responses. All received reports are answered "
                                        + "promptly!", false, null);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // In the general build, No explains that the user may need a different
                        // protocol. A targeted build just closes the dialog.
                        if (!Util.hasTargetIdentifier())
                            Util.reportWithResource(R.string.reportOutdatedProtocolSubject,
                                    R.string.reportOutdatedProtocolDifferentProtocolMessage, null,
                                    false, false, false, false);
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the add protocol screen once the index download has finished.
     */
    private void onIndexReadyForAdd(DownloadManager manager, ProtocolSet set) {
        // Cleared before opening the add screen so later flows start a new manager.
        downloadManager = null;
        openAddProtocolActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume so changes made in the add screen appear.
        refreshProtocolList();
        IndexListAdapter adapter = (IndexListAdapter) getListAdapter();
        if (Util.hasTargetIdentifier() && adapter != null) {
            // In a targeted build, when the list has entries but none is active, the first entry's
            // data is deleted through deleteData(false, true).
            if (adapter.getCount() != 0 && Util.getActiveProtocol() == null)
                adapter.getItem(0).deleteData(false, true);
            updateButtonVisibility();
        }
        // Resuming re-enables both buttons, so a flow left mid-way does not leave them stuck
        // disabled.
        addButton.setEnabled(true);
        updateButton.setEnabled(true);
    }

    public boolean startDownloadIfIdle() {
        // Returns false without doing anything when a download is already tracked.
        if (downloadManager != null) return false;
        // Starts an index download with no context and with idle listeners that only clear the
        // field. This fragment's onCompletion is not bound, so the buttons are not touched.
        downloadManager = new DownloadManager(null, idleListener, idleCallback);
        downloadManager.startIndexDownload();
        return true;
    }

    /**
     * Background result listener. It only frees the field so the next flow can start its own
     * manager.
     */
    public DownloadManager.ResultListener idleListener = (DownloadManager m, ProtocolSet s) -> {
        downloadManager = null;
    };

    /**
     * Background completion listener with the same single job as idleListener.
     */
    public DownloadManager.CompletionListener idleCallback = (m) -> {
        downloadManager = null;
    };

    public void updateButtonVisibility() {
        // The general build keeps both buttons as laid out. The null check skips calls made before
        // onCreateView.
        if (!Util.hasTargetIdentifier() || addButton == null) return;
        // A targeted build shows Add when no protocol is active and Update once one is.
        if (Util.getActiveProtocol() != null) {
            addButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ListView listView = getListView();
        // Single choice lets the active set stay checked, and the context menu registration
        // enables long-press delete.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(listView);
        listView.setTextFilterEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int pos, long id) {
                // Click positions are never -1, so selectProtocolAt returns the tapped set here,
                // not null.
                ProtocolSet selectedSet = selectProtocolAt(pos);
                // Tapping a set with an update offers just that one set, without touching the
                // pendingUpdates queue.
                if (selectedSet.updateAvailable)
                    showUpdateDialog(selectedSet);
            }
        });
    }

    /**
     * The end of any download (success, failure or cancel) re-enables the buttons and, if an
     * update pass is running, moves on to the next queued update.
     */
    @Override
    public void onCompletion(DownloadManager manager) {
        Util.logCaller();
        // Cleared before the next update dialog, so its Yes creates a new manager.
        downloadManager = null;
        addButton.setEnabled(true);
        updateButton.setEnabled(true);

        if (pendingUpdates != null)
            showUpdateDialog(null);
    }

    @Override
    public void setNavTag(String tag) {
        navTag = tag;
    }

    public void startProtocolDownload() {
        // Logs the current manager, or "null", when the download starts.
        Util.logDebug(downloadManager + "");
        int targetIdentifier = Util.getTargetIdentifier();
        ProtocolStore dataManager = ProtocolStore.getInstance();
        DownloadManager.ResultListener listener = (m, s) -> retryDownloadCheck(m, s);

        // Busy: the running manager is rebound, and retryDownloadCheck re-runs this method once
        // that work ends.
        if (downloadManager != null) {
            downloadManager.setContext(getActivity());
            downloadManager.setListener(listener);
            downloadManager.setCallback(this);
        } else if (dataManager.tosVersion == null) {
            downloadManager = new DownloadManager(getActivity(), listener, this);
            downloadManager.startIndexDownload();
        } else {
            // Otherwise the fixed target protocol is downloaded directly, and onProtocolDownloaded
            // handles the result.
            downloadManager = new DownloadManager(getActivity(), (m, s) -> onProtocolDownloaded(m, s), this);
            downloadManager.startDownload(targetIdentifier, false);
        }
    }

    public void downloadProtocol(int setIdentifier) {
        // An idle state restarts the index download for the given set, and the result reaches
        // onDownloadComplete.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(getActivity(), (m, s) -> onDownloadComplete(m, s), this);
            downloadManager.restartIndexDownload(setIdentifier);
        } else {
            downloadManager.setContext(getActivity());
            // A busy state rebinds the manager so continueDownload retries this same setIdentifier
            // after the running work ends.
            downloadManager.setListener((m, s) -> continueDownload(setIdentifier, m, s));
            downloadManager.setCallback(this);
        }
    }

    /**
     * If no protocol has been downloaded, prompts the user to add one.
     */
    public void promptAddProtocolIfNone() {
        // Prompt the user to add a protocol if there are none
        boolean noProtocolsAdded = true;
        ProtocolStore dataManager = ProtocolStore.getInstance();
        ArrayList<ProtocolSet> sets = dataManager.getProtocolSets();
        // Any single set marked downloaded is enough to skip the prompt.
        for (ProtocolSet set : sets)
            if (set.downloaded)
                noProtocolsAdded = false;

        if (noProtocolsAdded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message resource depends on whether this is a targeted build.
            builder.setMessage(Util.hasTargetIdentifier()
                    ? R.string.addProtocolTargeted : R.string.addProtocolGeneric
            ).setTitle(R.string.addProtocolSubject)
                    .setCancelable(true)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes goes through startAddFlow, so its enabled-button guard still
                            // applies.
                            startAddFlow();
                        }
                    })
                    .setNegativeButton("No", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Sets up the context menu (activated by holding the click instead of tapping it)
     * to include an Delete Protocol item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu resource holds the delete item that onContextItemSelected handles.
        getActivity().getMenuInflater().inflate(R.menu.settings_context, menu);
    }

    /**
     * Prompts the user with a Yes / No / No to All dialog prompt to ask about a
     * protocol update.
     */
    public void showUpdateDialog(final ProtocolSet target) {
        ProtocolSet set;

        // With no target, the next queued set is taken. An empty or null queue ends the pass by
        // setting pendingUpdates to null.
        if (target == null) {
            if (pendingUpdates == null || pendingUpdates.size() == 0) {
                pendingUpdates = null;
                return;
            }

            set = pendingUpdates.remove(0);
        } else {
            // An explicit target is shown without removing anything from the queue.
            set = target;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = Util.getFormattedString(R.string.updateAvailableDownloadMessage, set.display);

        // Size is shown in megabytes only when known. For example, totalSize 5242880 gives 5242880
        // / 1024 / 1024 = 5.0.
        if (set.totalSize > 0) {
            double totalMb = set.totalSize / 1024.0 / 1024.0;
            message += "\n\n" + Util.getFormattedString(R.string.sizeWarningMax, totalMb);
        }
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes starts the download. The next queued dialog comes from
                        // onProtocolDownloadFinished or onCompletion once it ends.
                        downloadProtocol(set.protocolId);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No skips this set and shows the next queued one, if any.
                        showUpdateDialog(null);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No to All", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() fires the cancel listener below, which ends the whole pass.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Back or an outside tap also cancels, because the dialog is cancelable,
                        // so those gestures drop the queue just like No to All.
                        pendingUpdates = null;
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles the event where a context menu item is pressed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu was registered on the ListView, so its info is an AdapterContextMenuInfo
        // carrying the long-pressed row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

        switch (menuItem.getItemId()) {
            case R.id.context_settings_delete:
                deleteProtocolAt(info.position);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * (Re)populates the protocol list view with the known protocol sets.
     */
    public void refreshProtocolList() {
        ProtocolStore dataManager = ProtocolStore.getInstance();
        // A new adapter is built from the store on every call, showing download state, so the list
        // always matches the store.
        IndexListAdapter adapter = new IndexListAdapter(Util.getAppContext(), R.layout.checked_list_item,
                dataManager.getProtocolSets(), dataManager.categories, dataManager.categoriesLong,
                IndexListAdapter.IndexListFlags.SHOW_DOWNLOADED);

        // getListView fails if the fragment's content view is not created yet. The error is
        // logged, and the adapter set on the line above is kept.
        try {
            setListAdapter(adapter);
            setSelection(adapter.getPosition(Util.getActiveProtocol()));
            getListView().setItemChecked(adapter.getPosition(Util.getActiveProtocol()), true);
        } catch (Exception x) {
            Util.logDebugError(x.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    /**
     * Sets the currently selected protocol.
     */
    public ProtocolSet selectProtocolAt(int position) {
        IndexListAdapter listAdapter = (IndexListAdapter) getListAdapter();
        // A position of -1 only clears the checked row and returns null, leaving the active set as
        // it is.
        if (position == -1) {
            getListView().clearChoices();
            listAdapter.notifyDataSetChanged();
            return null;
        }

        getListView().setItemChecked(position, true);
        ProtocolSet selectedItem = listAdapter.getItem(position);
        ProtocolStore dataManager = ProtocolStore.getInstance();

        // The current set is unloaded and deselected before the new one is loaded, so at most one
        // is active.
        if (Util.getActiveProtocol() != null) {
            Util.getActiveProtocol().unload();
            dataManager.selectSet(null, true);
        }

        selectedItem.clearAllMessages();

        // If loading fails, the check is cleared and the list rebuilt, and the item is still
        // returned without becoming active.
        if (selectedItem.ensureLoaded()) {
            dataManager.selectSet(selectedItem, true);
            selectedItem.showAlerts();
        } else {
            getListView().clearChoices();
            refreshProtocolList();
        }

        listAdapter.notifyDataSetChanged();
        // Saves the store state after every selection change.
        dataManager.saveState();

        return selectedItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        View view;

        // Both layouts must contain the add, update, email and help button ids, or the lookups
        // below return null.
        if (Util.hasTargetIdentifier()) {
            view = inflater.inflate(R.layout.settings_targeted, container, false);
        } else
            view = inflater.inflate(R.layout.settings, container, false);

        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(v -> onAddClicked(v));
        updateButton = view.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(v -> onUpdateClicked(v));

        ImageButton emailButton = view.findViewById(R.id.emailButton);
        emailButton.setOnClickListener(v -> showEmailDialog(v));

        ImageButton helpButton = view.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(v -> showHelpDialog(v));

        return view;
    }

    @Override
    public void onDestroy() {
        Util.logCaller();
        // Cancels any tracked download so it does not report back to a destroyed fragment.
        if (downloadManager != null)
            downloadManager.cancelDownload();

        super.onDestroy();
    }

    /**
     * Deletes the protocol at the given list position.
     */
    public void deleteProtocolAt(int position) {
        IndexListAdapter listAdapter = (IndexListAdapter) getListAdapter();
        // The position comes from the long-pressed row, so it indexes the current adapter.
        ProtocolSet deletedSet = listAdapter.getItem(position);

        deleteProtocol(deletedSet);
        updateButtonVisibility();
    }

    public void deleteProtocol(ProtocolSet deletedSet) {
        ProtocolStore dataManager = ProtocolStore.getInstance();
        // Deletes the set's data through deleteData(false, false). If it was the active set, the
        // selection is cleared and the Settings tab is shown with a notice.
        deletedSet.deleteData(false, false);
        if (Util.getActiveProtocol() == deletedSet) {
            dataManager.selectSet(null, false);
            Util.getMainActivity().tabHost.setCurrentTabByTag("Settings");
            Util.showToast("No protocol selected.", Toast.LENGTH_LONG);
        }
        // The list is rebuilt so the deleted set's download state updates.
        refreshProtocolList();
    }
}
