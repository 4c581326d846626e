/*
 * Dialog fragment that shows the signed-in user's account panel: their name, the access status for
 * the target or active protocol set, that set's download, update or acknowledgment status, a note
 * about missing content, and a sign out button. populateView fills an inflated user_account layout
 * through three setup methods. onCreateView wraps that layout in a FrameLayout so that
 * onConfigurationChanged can swap in a freshly inflated copy. The buttons hand off to
 * ProtocolStore's settings panel or to UserAccount dialogs, or call loadUrl. loadUrl writes an
 * auth cookie and shows WebViewDialogFragment from the cookie callback. Page JavaScript talks back
 * through JsBridge, and a changeOccurred message refetches account info and then repopulates
 * rootView on the UI thread.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

public class AccountNavigator extends DialogFragment {

    // Hang onto this so we can restore the view on configuration change.
    View rootView;
    /**
     * Outer holder returned from onCreateView; it stays the fragment's view while
     * onConfigurationChanged swaps the inflated child inside it, so it must exist before any
     * configuration change arrives.
     */
    FrameLayout container;

    /**
     * Click handler for the status button when no protocol set is active but a target identifier
     * exists; setupProtocolStatus attaches it.
     */
    private void onDownloadClicked(View r)
    {
        dismiss();
        ProtocolStore.getInstance().settingsPanel.startProtocolDownload();
    }
    /**
     * Click handler for the status button when the active set reports updateAvailable; it
     * downloads that set again by its protocolId.
     */
    private void onUpdateClicked(ProtocolSet protocolSet, View r)
    {
        dismiss();
        ProtocolStore.getInstance().settingsPanel.downloadProtocol(protocolSet.protocolId);
    }

    /**
     * Callback from the receipt acknowledgment dialog; the status row of v is rebuilt whatever the
     * outcome, so the acknowledgment prompt goes away once needsAcknowledgment returns false.
     */
    private void onAcknowledgedRefresh(View v, Boolean success)
    {
        setupProtocolStatus(v);
    }

    /**
     * v is the layout whose status row is rebuilt when the acknowledgment dialog reports back,
     * after this dialog has already been dismissed.
     */
    private void onAcknowledgeClicked(ProtocolSet protocolSet, View v, View r)
    {
        dismiss();
        UserAccount.showReceiptAckDialog(protocolSet, (b) -> onAcknowledgedRefresh(v,b));
    }

    /**
     * Callback for the cookie write in loadUrl; the fragment is shown whatever the boolean
     * reports.
     */
    private void showWebDialog(WebViewDialogFragment newFragment, Boolean success)
    {
        newFragment.show(requireActivity().getSupportFragmentManager(), "userAccountViewWebView");
    }
    /**
     * Positive-button handler of the sign out confirmation. If logout fails, only an error is
     * logged and this panel stays open. On success the panel closes and the settings panel reloads
     * its protocol list.
     */
    private void onSignOutConfirmed(DialogInterface dialogInterface, int i) {
        if (!UserAccount.logout())
        {
            Util.logError("Failed to remove token from keychain.");
        } else {
            dismiss();
            // Notify the protocol fragment we've changed to a empty sign out state.
            ProtocolStore.getInstance().settingsPanel.refreshProtocolList();
        }
    }

    private static void showDialog(AlertDialog.Builder builder) {
        builder.create().show();
    }

    /**
     * Attaches an empty argument bundle and makes the dialog cancelable, so a back press dismisses
     * it.
     */
    public static AccountNavigator newInstance() {
        AccountNavigator navigator = new AccountNavigator();
        Bundle args = new Bundle();
        navigator.setArguments(args);
        navigator.setCancelable(true);
        return navigator;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old layout is dropped and user_account is inflated again so that resources for the
        // new configuration are used. rootView is reassigned before populateView runs, because
        // populateView reads this.rootView for the name label.
        container.removeAllViews();
        rootView = View.inflate(requireContext(), R.layout.user_account, null);
        populateView(rootView);
        container.addView(rootView);
    }

    /**
     * The layout is inflated without being attached to viewGroup and is then wrapped in container;
     * returning container lets onConfigurationChanged replace the child without replacing the
     * fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        container = new FrameLayout(requireActivity());
        rootView = View.inflate(layoutInflater.getContext(), R.layout.user_account, null);
        populateView(rootView);
        container.addView(rootView);
        return container;
    }

    private void onSignOutClicked(View v)
    {
        showSignOutDialog();
    }

    /**
     * Dialog hosting a WebView for the single address held in its arguments. JavaScript is
     * enabled, page alert and confirm calls become native AlertDialogs, and main-frame load errors
     * show a retry Snackbar. The bridge is exposed to the page as the Android object.
     */
    public static class WebViewDialogFragment extends DialogFragment {
        private final JsBridge bridge;

        // The system re-creates a restored dialog through this constructor; without a bridge it
        // closes.
        public WebViewDialogFragment()
        {
            this(null);
        }

        public WebViewDialogFragment(JsBridge bridge)
        {
            super();
            this.bridge = bridge;
        }

        /**
         * The address goes into the arguments bundle, so it survives re-creation while the bridge
         * does not; onCreateView requires it to be non-null.
         */
        public static WebViewDialogFragment newInstance(
                JsBridge bridge,
                String address) {
            WebViewDialogFragment frag = new WebViewDialogFragment(bridge);
            Bundle args = new Bundle();
            args.putString("address", address);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Stays null until onCreateView runs with a non-null bridge.
         */
        public WebView webView;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // requireNonNull throws at once if the dialog has no window. The keyboard starts
            // hidden even though onCreateView later focuses the edit text.
            Window window = Objects.requireNonNull(dialog.getWindow());
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            return dialog;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            if (bridge == null) {
                // Returning null leaves the dialog without content while the dismiss takes effect.
                dismiss();
                return null;
            }
            View layout = View.inflate(layoutInflater.getContext(), R.layout.webview, null);
            webView = layout.findViewById(R.id.webview);
            // Enable JavaScript
            webView.getSettings().setJavaScriptEnabled(true);

            // WebChromeClient for handling alerts and confirms
            webView.setWebChromeClient(new WebChromeClient() {
                // These three helpers settle the pending JsResult. Each page dialog must call
                // confirm or cancel exactly once, or the page's alert or confirm call stays
                // blocked.
                private static void confirmAlert(JsResult result, DialogInterface dialogInterface, int i) {
                    result.confirm();
                }

                private static void confirmPrompt(JsResult result, DialogInterface dialogInterface, int i) {
                    result.confirm();
                }

                private static void cancelPrompt(JsResult result, DialogInterface dialogInterface, int i) {
                    result.cancel();
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Show a dialog for JavaScript 'alert'
                    new AlertDialog.Builder(requireActivity())
                            .setMessage(message)
                            .setPositiveButton(R.string.OK, (dialog, which) -> confirmAlert(result, dialog, which))
                            .setCancelable(false)
                            .create()
                            .show();
                    // Returning true tells WebView that the alert is handled here, so it shows no
                    // dialog of its own. Because the dialog is not cancelable, the OK button is
                    // the only way out, and it confirms the result.
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    // Show a dialog for JavaScript 'confirm'
                    new AlertDialog.Builder(requireActivity())
                            .setMessage(message)
                            .setPositiveButton(R.string.OK, (dialog, which) -> confirmPrompt(result, dialog, which))
                            .setNegativeButton(R.string.cancel, (dialog, which) -> cancelPrompt(result, dialog, which))
                            .setCancelable(false)
                            .create()
                            .show();

                    // In the page, OK makes confirm() return true and Cancel makes it return
                    // false; the non-cancelable dialog guarantees that one of the two runs.
                    return true;
                }
            });

            // Add a WebViewClient to handle errors
            webView.setWebViewClient(new WebViewClient() {
                private static void reloadPage(WebView view, View v) {view.reload();}

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Errors for subresources such as images or scripts are ignored; only a failed
                    // load of the page itself shows the Snackbar.
                    if (!request.isForMainFrame())
                        return;
                    // For example, with no network the text is the noInternetConnection string;
                    // otherwise it is onReceivedError followed by the WebView's description.
                    // LENGTH_INDEFINITE keeps the Snackbar up until Retry is tapped or it is
                    // dismissed.
                    Snackbar snackbar = Snackbar.make(layout,
                            (!Util.isNetworkAvailable()) ?
                                    Util.getFormattedString(R.string.noInternetConnection):
                                    "onReceivedError : " + error.getDescription()
                            ,
                            Snackbar.LENGTH_INDEFINITE);
                    // Retry reloads the same WebView, so the page that failed is requested again.
                    snackbar.setAction(R.string.retry, (v) -> reloadPage(view,v));
                    snackbar.show();
                    super.onReceivedError(view, request, error);
                }
            });

            String address = requireArguments().getString("address");

            // A missing address throws here rather than loading an empty page.
            webView.loadUrl(Objects.requireNonNull(address));
            Util.logDebug("Loaded " + address + " in webview");
            webView.addJavascriptInterface(bridge, "Android");
            EditText editText = layout.findViewById(R.id.editText);

            // Focus goes to the layout's edit text rather than the WebView, while the window keeps
            // the keyboard hidden as set in onCreateDialog.
            editText.setFocusable(true);
            editText.requestFocus();
            // Third-party cookies are accepted for this WebView only; the process-wide
            // CookieManager already holds the auth cookie that loadUrl wrote before this fragment
            // was shown.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            return layout;

        }

    }
    public class JsBridge {
        Context context;
        JsBridge(Context context) {
            this.context = context;
        }

        private void refreshView()
        {
            populateView(rootView);
        }
        /**
         * Result of refreshMyInfo. The view is repopulated through the main activity's UI thread
         * whatever the outcome, since views may only be touched there.
         */
        private void onAccountChanged(Boolean success, String response)
        {
            Util.getMainActivity().runOnUiThread(this::refreshView);
        }
        /**
         * WebView calls this from a background thread, not the UI thread. Only the name selects an
         * action, and names other than changeOccurred do nothing.
         */
        @JavascriptInterface
        public void PostMessage(String name, String data) {
            switch (name) {
                // The page reports an account change: user info is fetched again, and
                // onAccountChanged then repopulates the panel.
                case "changeOccurred":
                    // note to self, refers to an inner class
                    //noinspection Convert2MethodRef
                    UserAccount.refreshMyInfo((b,r)->onAccountChanged(b,r));
                    break;
            }
        }
    }
    /**
     * Opens address in a WebViewDialogFragment after storing an auth cookie for it. Nothing opens
     * if the network check fails. The dialog is shown from the setCookie callback, so it never
     * appears before the cookie has been written.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadUrl(String address) {
        final String apiKey = UserAccount.getPassword();
        final String username = UserAccount.getUsername();
        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme();
        if (!Util.isNetworkAvailable()) {
            Util.showToast(Util.getFormattedString(R.string.noInternetConnection), Toast.LENGTH_LONG);
            return;
        }

        // Add remote debugging for debug builds.
        if ((requireActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // This setting is process-wide, so once enabled it applies to every WebView in a
            // debuggable build.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The bridge and the fragment are built before the cookie write so that its callback can
        // show the ready fragment.
        JsBridge bridge = new JsBridge(getContext());
        WebViewDialogFragment newFragment = WebViewDialogFragment.newInstance(bridge, address);


        // A percent-encoded JSON object with the username and API key. For example, user user1 and
        // key k1 give {%22username%22:%22user1%22%2C%22apiKey%22:%22k1%22}.
        String authString = "{%22username%22:%22" + username + "%22%2C%22apiKey%22:%22" + apiKey + "%22}";
        // path=/ makes the cookie apply to every path on the address's host. Over https it is also
        // marked Secure, so it is sent only on encrypted requests.
        String cookieValue = "draritia__auth=" + authString + "; path=/";
        if (scheme.equals("https"))
        {
            cookieValue += "; Secure=true";
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(address, cookieValue,
                (b) -> showWebDialog(newFragment, b));

    }
    /**
     * Builds a non-cancelable confirmation: Yes signs out, and Cancel only closes it. It is shown
     * on the main activity's UI thread, so callers need not be on that thread.
     */
    public void showSignOutDialog() {
        AlertDialog.Builder logoffDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirmSignOut)
                .setMessage(R.string.confirmSignOutWarning)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> onSignOutConfirmed(dialogInterface, i))
                .setNegativeButton(R.string.cancel, null);

        Util.getMainActivity().runOnUiThread(
                        () -> showDialog(logoffDialog)
        );
    }

    /**
     * Opens the requests page for the same set that setupAccessStatus computed the status from.
     */
    private void onAccessStatusClicked(View v) {
        openRequestsPage();
    }

    /**
     * A target identifier takes priority over the active set, and the active set counts only when
     * it has restricted data; otherwise the whole row is hidden. The button stays visible only for
     * Guest or Pending.
     */
    public void setupAccessStatus(View view)
    {
        TextView accessStatusText = view.findViewById(R.id.accessStatusText);
        View accessStatusView = view.findViewById(R.id.accessStatusView);
        ImageButton accessStatusButton = view.findViewById(R.id.accessStatusButton);

        ProtocolSet activeSet = Util.getActiveProtocol();
        UserAccount.AccessStatus accessStatus;
        // The listener is attached before the status is known, so it is set even when the row ends
        // up hidden.
        view.findViewById(R.id.accessStatusButton).setOnClickListener((x) -> onAccessStatusClicked(x));
        if (Util.hasTargetIdentifier())
        {
            accessStatus = UserAccount.getAccessStatus(Util.getTargetIdentifier());
        } else if (activeSet != null && activeSet.hasRestrictedData) {
            accessStatus = UserAccount.getAccessStatus(activeSet.protocolId);
        } else {
            accessStatusView.setVisibility(View.GONE);
            return;
        }
        accessStatusText.setText(accessStatus.getReadable());
        if (accessStatus == UserAccount.AccessStatus.Guest
                || accessStatus == UserAccount.AccessStatus.Pending) {
        } else {
            accessStatusButton.setVisibility(View.GONE);
        }
    }

    /**
     * The row shows only when the active set has dataStripped. Guest and Pending get the
     * restricted message, Verified and QA get the download message, and any other status keeps the
     * layout's default text.
     */
    public void setupMissingContent(View view)
    {
        TextView missingContentText = view.findViewById(R.id.missingContentText);
        View missingContentView = view.findViewById(R.id.missingContentView);
        ProtocolSet activeSet = Util.getActiveProtocol();

        if (activeSet != null && activeSet.dataStripped)
        {
            UserAccount.AccessStatus accessStatus;
            accessStatus = UserAccount.getAccessStatus(activeSet.protocolId);
            switch (accessStatus)
            {
                case Guest:
                case Pending:
                    missingContentText.setText(R.string.missingContentRestricted);
                    break;
                case Verified:
                case QA:
                    missingContentText.setText(R.string.missingContentDownload);
                    break;
                default:
                    break;
            }

        } else {
            missingContentView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the id in the same order as setupAccessStatus: the target identifier first, else the
     * active set's protocolId, and requireNonNull throws if there is no active set. For example,
     * id 42 gives usePortal followed by requests?setMeta=42.
     */
    public void openRequestsPage()
    {
        int id;
        if (Util.hasTargetIdentifier())
        {
            id = Util.getTargetIdentifier();

        }else{
            ProtocolSet activeSet = Util.getActiveProtocol();
            id = Objects.requireNonNull(activeSet).protocolId;
        }
        loadUrl(ProtocolStore.getInstance().usePortal + "requests?setMeta=" + id);
    }
    /**
     * Checks cases in priority order: no active set, update available, acknowledgment needed, then
     * up to date. Only the first matching case sets the text, color and button.
     */
    public void setupProtocolStatus(View view)
    {
        TextView protocolStatusText = view.findViewById(R.id.protocolStatusText);
        ImageButton protocolStatusButton = view.findViewById(R.id.protocolStatusButton);

        ProtocolSet activeSet = Util.getActiveProtocol();
        if (activeSet == null) {
            if (Util.hasTargetIdentifier())
            {
                protocolStatusText.setText(R.string.downloadRequired);
                protocolStatusButton.setOnClickListener(this::onDownloadClicked);
            } else {
                protocolStatusText.setText(R.string.noProtocolSelected);
                protocolStatusButton.setVisibility(View.GONE);
                protocolStatusButton.setEnabled(false);
            }
            // Red applies to both cases without an active set.
            protocolStatusText.setTextColor(Util.getThemeValue(R.color.red));
        } else if(activeSet.updateAvailable)
        {
            protocolStatusText.setText(R.string.updateAvailableSubject);
            protocolStatusText.setTextColor(Util.getThemeValue(R.color.red));
            protocolStatusButton.setOnClickListener((x) -> onUpdateClicked(activeSet, x));
        } else if(UserAccount.needsAcknowledgment(activeSet))
        {
            protocolStatusText.setText(R.string.acknowledgmentRequired);
            protocolStatusText.setTextColor(Util.getThemeValue(R.color.red));
            protocolStatusButton.setOnClickListener((x) -> onAcknowledgeClicked(activeSet, view, x));
            // Only this case swaps the button icon and its content description; the download and
            // update cases keep the layout's defaults.
            protocolStatusButton.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_baseline_chevron_right_24));
            protocolStatusButton.setContentDescription(Util.getFormattedString(R.string.acknowledgeReceipt));
        } else {
            protocolStatusButton.setEnabled(false);
            // INVISIBLE rather than GONE keeps the button's space in the row.
            protocolStatusButton.setVisibility(View.INVISIBLE);
            String major = activeSet.majorVersion;
            // For example, versions 3, 1 and 2 are passed to the downloadedMmr format string in
            // that order; a set without a majorVersion shows the plain downloaded text.
            if (major != null)
            {
                protocolStatusText.setText(
                        Util.getFormattedString(R.string.downloadedMmr,
                                major,
                                activeSet.minorVersion,
                                activeSet.revisionVersion));
            } else {
                protocolStatusText.setText(R.string.downloaded);
            }
        }

    }
    /**
     * Fills every row of an inflated user_account layout. It runs on view creation, on
     * configuration change and from JsBridge, and it reassigns the click listeners each time so
     * they capture the current state.
     */
    public void populateView(View rootView)
    {
        setupAccessStatus(rootView);
        setupProtocolStatus(rootView);
        setupMissingContent(rootView);


        rootView.findViewById(R.id.signoutButton).setOnClickListener((x) -> onSignOutClicked(x));
        TextView tv = this.rootView.findViewById(R.id.nameLabel);
        UserAccount ua = UserAccount.getInstance();
        // Falls back to the username unless both names are set; for example, first name A and last
        // name B show "A B".
        if (ua._firstName == null || ua._lastName == null)
        {
            tv.setText(UserAccount.getUsername());
        } else {
            tv.setText(String.format("%s %s", ua._firstName, ua._lastName));
        }
    }
}
