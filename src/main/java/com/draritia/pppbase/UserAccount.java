/*
 * Holds the signed-in user's account state as one process-wide object that is persisted with Java
 * serialization to an internal account.dat file, while the login token lives separately in
 * SecurePrefs. Login and my_info refresh requests fill the object's names, permission lists and
 * acknowledged set IDs from server JSON, and each later mutation re-saves the whole object. Access
 * checks derive a per-protocol status from those permission lists, which gates receipt
 * acknowledgment and download-log posting. The dialog helpers chain through callbacks: a login or
 * acknowledgment dialog collects credentials, calls login, and hands the result to the next step
 * on the UI thread.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import androidx.core.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * Every static accessor goes through getInstance, so the fields below are shared state for the
 * whole app; mutating helpers call save afterwards so account.dat matches memory.
 */
public class UserAccount implements Serializable {
	/**
	 * Must stay fixed for existing account.dat files to deserialize; a changed UID makes
	 * readObject throw InvalidClassException, which getInstance treats as unreadable and replaces
	 * with a fresh, empty account.
	 */
	private static final long serialVersionUID = 1113792334609996100L;
	/**
	 * Lazily loaded by getInstance; save always writes this field rather than the receiver, so the
	 * singleton is what reaches disk.
	 */
	private static UserAccount instance;
	/**
	 * Primary keys of sets whose download log still needs posting; added by queueDownloadLog and
	 * removed only after the server answers 201.
	 */
	private HashSet<Integer> _pendingDownloadLogPosts;
	/**
	 * Acknowledgment set IDs the server has recorded, replaced wholesale by applyAccountJson and
	 * appended to by handleAckResponse; duplicates are not filtered.
	 */
	private ArrayList<Integer> _acks;
	/**
	 * Maps a permission kind, read as "canQA", "isVerified" or "isPending" by getAccessStatus, to
	 * the sets it applies to; filled by Gson from the my_permissions object.
	 */
	private HashMap<String, ArrayList<PermissionObject>> _permissions;
	public String _firstName = null;
	public String _lastName = null;

	/**
	 * Gson fills these fields by name from each entry of a my_permissions list; only id is read in
	 * this class, compared against a protocol ID.
	 */
	static class PermissionObject implements Serializable {
		private static final long serialVersionUID = 1113792334609996200L;
		String name;
		String region;
		Integer id;
	}

	/**
	 * Labels are looked up once, when the enum class is first initialized, so they keep the
	 * strings resolved at that moment.
	 */
	enum AccessStatus { Verified(Util.getFormattedString(R.string.verified)),
		QA(Util.getFormattedString(R.string.qaUser)),
		Pending(Util.getFormattedString(R.string.pending)),
		Guest(Util.getFormattedString(R.string.guest));
		private final String _readable;
		AccessStatus(final String readableName) {
			_readable = readableName;
		}
		String getReadable() {
			return _readable;
		}
	}

	//non-static below
	public UserAccount() {
		initCollections();
	}

	/**
	 * Also used by logout to wipe permissions, acks and pending logs; the name fields are left as
	 * they are.
	 */
	public void initCollections() {
		_permissions = new HashMap<>();
		_acks = new ArrayList<>();
		_pendingDownloadLogPosts = new HashSet<>();
	}

	/**
	 * Uses AtomicFile so the old account.dat survives until the new bytes are complete; any
	 * IOException is reported and the temporary write is discarded via failWrite.
	 */
	public void save() {
		AtomicFile accountFile = new AtomicFile(Util.getStorageFile("account.dat", Util.StorageLocation.Internal));
		FileOutputStream fos = null;
		try {
			fos = accountFile.startWrite();
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(instance);
			out.flush();
			out.close();
			// finishWrite runs only after the object stream is flushed and closed, so a partial write
			// never replaces the previous account.dat.
			accountFile.finishWrite(fos);
			fos.close();
			Util.logDebug("UserAccount has been saved.");
		} catch (IOException e) {
			Util.reportException(e);
			accountFile.failWrite(fos);
		}
	}

	//static below
	public static synchronized UserAccount getInstance() {
		// The synchronized check makes the first caller do the file read while others wait, so
		// only one instance is created per process.
		if (UserAccount.instance == null) {
			try (FileInputStream fis =
						new FileInputStream(Util.getStorageFile("account.dat", Util.StorageLocation.Internal))) {
				ObjectInputStream in = new ObjectInputStream(fis);
				UserAccount.instance = (UserAccount) in.readObject();
				in.close();
				fis.close();
			} catch (FileNotFoundException e) {
				// First run: no file yet, so an empty account is created and written immediately,
				// making later reads find a file.
				UserAccount.instance = new UserAccount();
				UserAccount.instance.save();
			} catch (IOException | ClassNotFoundException e) {
				Util.reportException(e);
				UserAccount.instance = new UserAccount();
				UserAccount.instance.save();
			}
		}
		return UserAccount.instance;
	}

	public static boolean isLoggedIn() {
		// Logged-in state depends only on a stored token, not on the serialized account fields.
		return (getToken() != null);
	}

	public static String getToken() {
		return SecurePrefs.getPref("__django_token_key");
	}

	public static boolean removeStoredToken() {
		return SecurePrefs.removePref("__django_token_key");
	}

	/**
	 * Returns the part before the colon; for "alice:k1" that is "alice", while "a:b:c" (three
	 * parts) or "alice:" (split drops the trailing empty part, leaving one) yield null.
	 */
	public static String getUsername() {
		String loginToken = getToken();
		if (loginToken != null) {
			String[] split = loginToken.split(":");
			if (split.length != 2) {
				return null;
			} else {
				return split[0];
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the part after the colon under the same two-part rule; after login this is the
	 * server's key, not the typed password.
	 */
	public static String getPassword() {
		String loginToken = getToken();
		if (loginToken != null) {
			String[] split = loginToken.split(":");
			if (split.length != 2) {
				return null;
			} else {
				return split[1];
			}
		} else {
			return null;
		}
	}

	/**
	 * The account object is persisted first so the fields applyAccountJson just set are on disk
	 * before the token marks the user as logged in.
	 */
	public static boolean saveLoginToken(String userName, String password) {
		getInstance().save();
		// Stored as "user:secret"; getUsername and getPassword split it again.
		return SecurePrefs.putPref("__django_token_key", userName + ":" + password);
	}

	/**
	 * Posts credentials and, on 200, applies my_info, then stores the username with the response's
	 * key as the token; each outcome reaches the callback once through ResponseNotifier.
	 */
	public static void login(String username, String password, BooleanStringCallback callback) {
		JsonObject params = new JsonObject();
		params.addProperty("username", username);
		params.addProperty("password", password);
		// The target identifier, when present, is sent so the server can filter what it returns
		// for this app's set.
		if (Util.hasTargetIdentifier()) {
			params.addProperty("set_meta_filter", Util.getTargetIdentifier());
		}

		JsonRequestTask task = new JsonRequestTask();
		JsonRequestTask.PostRequestData requestData = null;
		try {
			requestData = new JsonRequestTask.PostRequestData("rest-auth/login/", null, params, (result, status, error) -> {
				if (error != null) {
					ResponseNotifier.notifyBooleanString(callback, false, error);
					return;
				}
				// Both 400 and 401 are reported as bad credentials; any other non-200 status gets
				// the generic status message.
				if (status == 401 || status == 400) {
					ResponseNotifier.notifyBooleanString(callback, false, "Invalid username/password.");
				} else {
					if (status == 200) {
						com.google.gson.Gson parser = new com.google.gson.Gson();
						JsonObject rootObject = parser.fromJson(result, JsonObject.class);
						String key = rootObject.get("key").getAsString();
						// Account fields are applied before the token is saved, so a failed token
						// save leaves the new permissions in memory and on disk without a
						// logged-in token.
						if (applyAccountJson(rootObject.getAsJsonObject("my_info"))) {
							if (!saveLoginToken(username, key)) {
								ResponseNotifier.notifyBooleanString(callback, false, "Unable to save login data to keychain.");
							} else {
								ResponseNotifier.notifyBooleanString(callback, true, null);
							}
						} else {
							ResponseNotifier.notifyBooleanString(callback, false, "Unexpected json result.");
						}
					} else {
						ResponseNotifier.notifyBooleanString(callback, false, "Unexpected http status code: " + status);
					}
				}
			});
		} catch (MalformedURLException ex) {
			ResponseNotifier.notifyBooleanString(callback, false, ex.getLocalizedMessage());
		}
		task.execute(requestData);
	}

	/**
	 * A false result means the user chose not to sign in again, so the account is cleared via
	 * logout before reporting failure.
	 */
	private static void handleRevokeResult(BooleanStringCallback callback, Boolean loginSucceeded) {
		if (!loginSucceeded) {
			logout();
			ResponseNotifier.notifyBooleanString(callback, false, "Revoked token");
		} else {
			ResponseNotifier.notifyBooleanString(callback, true, null);
		}
	}

	/**
	 * Switches to the Settings tab first so the dialog appears over it, then offers re-login with
	 * no sign-up button and a sign-out warning that enables the confirm step in
	 * showSignOutConfirm.
	 */
	private static void showRevokedLogin(BooleanStringCallback callback) {
		TabsFragmentActivity act = Util.getMainActivity();
		act.tabHost.setCurrentTabByTag("Settings");
		UserAccount.showLoginDialog(Util.getFormattedString(R.string.loginRevokedError), Util.getFormattedString(R.string.dataWillBeDeletedWarning),
				false, (Boolean loginSucceeded) -> handleRevokeResult(callback, loginSucceeded));
	}

	/**
	 * Refreshes permissions and acks for an already logged-in user; the setMeta query parameter is
	 * appended only when a target identifier exists, e.g. "api/v1/my_info/?setMeta=X".
	 */
	public static void refreshMyInfo(BooleanStringCallback callback) {
		String endpoint = "api/v1/my_info/";
		if (Util.hasTargetIdentifier()) {
			endpoint += "?setMeta=" + Util.getTargetIdentifier();
		}
		JsonRequestTask task = new JsonRequestTask();
		JsonRequestTask.GetRequestData requestData = null;
		try {
			requestData = new JsonRequestTask.GetRequestData(endpoint, null, (result, status, error) -> {
				if (error != null) {
					ResponseNotifier.notifyBooleanString(callback, false, error);
					return;
				}
				// 401 or 403 means the stored token no longer works; the dialog is posted to the
				// UI thread because this callback may run elsewhere.
				if (status == 401 || status == 403) {
					TabsFragmentActivity act = Util.getMainActivity();
					act.runOnUiThread(() -> showRevokedLogin(callback));
				} else {
					if (status == 200) {
						com.google.gson.Gson parser = new com.google.gson.Gson();
						JsonObject rootObject = parser.fromJson(result, JsonObject.class);
						// Unlike login, this path saves explicitly because no token save follows.
						if (applyAccountJson(rootObject)) {
							UserAccount.getInstance().save();
							ResponseNotifier.notifyBooleanString(callback, true, null);
						} else {
							ResponseNotifier.notifyBooleanString(callback, false, "Unexpected json result.");
						}
					} else {
						ResponseNotifier.notifyBooleanString(callback, false, "Unexpected http status code: " + status);
					}
				}
			});
		} catch (MalformedURLException ex) {
			ResponseNotifier.notifyBooleanString(callback, false, ex.getLocalizedMessage());
		}
		task.execute(requestData);
	}

	/**
	 * Linear scan over the list; the Integer id is unboxed, so a null id throws, which
	 * getAccessStatus catches as Guest.
	 */
	private static boolean containsPermission(int pKey, ArrayList<PermissionObject> permissions) {
		for (PermissionObject perm : permissions) {
			if (perm.id == pKey) {
				return true;
			}
		}
		return false;
	}

	private static void stopSyncing() {
		ProtocolStore.getInstance().revokeUnauthorizedSets(false);
	}

	private static void startSyncing() {
		ProtocolStore.getInstance().revokeUnauthorizedSets(true);
	}

	/**
	 * Checks run in priority order QA, Verified, Pending, so a set listed under both canQA and
	 * isVerified reports QA; anything not found is Guest.
	 */
	public static AccessStatus getAccessStatus(int protocolId) {
		try {
			ArrayList<PermissionObject> perms =
					Objects.requireNonNull(UserAccount.getInstance()._permissions.get("canQA"));
			if (containsPermission(protocolId, perms)) {
				return AccessStatus.QA;
			}
			perms = Objects.requireNonNull(UserAccount.getInstance()._permissions.get("isVerified"));
			if (containsPermission(protocolId, perms)) {
				return AccessStatus.Verified;
			}
			perms = Objects.requireNonNull(UserAccount.getInstance()._permissions.get("isPending"));
			if (containsPermission(protocolId, perms)) {
				return AccessStatus.Pending;
			}
			return AccessStatus.Guest;
		} catch (Exception ex) {
			return AccessStatus.Guest;
		}
	}

	/**
	 * Both acknowledgment and download-log gating use this as their permission test.
	 */
	public static boolean isQaOrVerified(ProtocolSet set) {
		return ((UserAccount.getAccessStatus(set.protocolId) == UserAccount.AccessStatus.QA)
				|| UserAccount.getAccessStatus(set.protocolId) == UserAccount.AccessStatus.Verified);
	}

	private static void enableButton(Button button) {
		button.setEnabled(true);
	}

	/**
	 * Chosen by "later" on the retry dialog: reports the failure to the user and ends the
	 * acknowledgment flow with false.
	 */
	private static void cancelAckFailure(BooleanCallback callback, DialogInterface dialog, int which) {
		Util.reportWithResource(R.string.alertSubject, R.string.failedAcknowledgingReceipt,
				null, false, false, false, false);
		ResponseNotifier.notifyBoolean(callback, false);
	}

	/**
	 * Restarts the whole flow, so needsAcknowledgment is re-evaluated and credentials are asked
	 * for again.
	 */
	private static void retryAck(ProtocolSet set, BooleanCallback callback, DialogInterface dialog, int which) {
		showReceiptAckDialog(set, callback);
	}

	/**
	 * Shows the server's message inside the retry text when one exists, otherwise a generic retry
	 * prompt.
	 */
	private static void showAckRetryDialog(Context context, String serverMessage, ProtocolSet set, BooleanCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.failedSubject)
				.setMessage(serverMessage == null
						? Util.getFormattedString(R.string.failedAcknowledgingReceiptRetry)
						: Util.getFormattedString(R.string.errorDisplayRedWithRetry, serverMessage))
				.setPositiveButton(R.string.yes, (dialog, which) -> retryAck(set, callback, dialog, which))
				.setNegativeButton(R.string.later, (dialog, which) -> cancelAckFailure(callback, dialog, which));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * With no current activity there is nowhere to show a dialog, so the flow ends with false
	 * instead.
	 */
	private static void showReceiptError(ProtocolSet set, String serverMessage, BooleanCallback callback) {
		Context activity = Util.getCurrentActivity();
		if (activity == null) {
			ResponseNotifier.notifyBoolean(callback, false);
		} else {
			TabsFragmentActivity act = Util.getMainActivity();
			act.runOnUiThread(() -> showAckRetryDialog(activity, serverMessage, set, callback));
		}
	}

	/**
	 * Only 201 counts as success; the pending entry is removed and saved only then, so a failed
	 * post keeps it queued for a later attempt.
	 */
	private static void handleDownloadLogResponse(BooleanStringCallback callback, ProtocolSet set, String result, int status,
	                                              String error) {
		if (error != null) {
			ResponseNotifier.notifyBooleanString(callback, false, error);
			return;
		}

		if (status != 201) {
			ResponseNotifier.notifyBooleanString(callback, false, "Unexpected http status code: " + status);
		} else {
			UserAccount.getInstance()._pendingDownloadLogPosts.remove(set.primaryKey);
			UserAccount.getInstance().save();
			ResponseNotifier.notifyBooleanString(callback, true, null);
		}
	}

	/**
	 * Last step of the acknowledgment chain: success is announced, and failure routes to the retry
	 * dialog.
	 */
	private static void handleAckSubmitResult(BooleanCallback callback, ProtocolSet set, Boolean ackResult, String serverMessage) {
		if (ackResult) {
			Util.reportWithResource(R.string.alertSubject, R.string.receiptAckSuccessful,
					null, false, false, false, false);
			ResponseNotifier.notifyBoolean(callback, true);
		} else {
			showReceiptError(set, serverMessage, callback);
		}
	}

	/**
	 * Credentials are checked with a full login first; only a successful login sends the
	 * acknowledgment for the set's acknowledgmentSetID.
	 */
	private static void handleCredentialResult(ProtocolSet set, BooleanCallback callback, Boolean credentialResult, String serverMessage) {
		if (credentialResult) {
			UserAccount.sendAcknowledgment(set.acknowledgmentSetID, (ackResult, ackCompletionMessage) -> handleAckSubmitResult(callback, set, ackResult, ackCompletionMessage));
		} else {
			UserAccount.showReceiptError(set, serverMessage, callback);
		}
	}

	/**
	 * Records setID locally only after a 201, so needsAcknowledgment stops asking for that set
	 * once the server has accepted it.
	 */
	private static void handleAckResponse(BooleanStringCallback callback, int setID, String result, int status,
	                                      String error) {
		if (error != null) {
			ResponseNotifier.notifyBooleanString(callback, false, error);
			return;
		}

		if (status != 201) {
			ResponseNotifier.notifyBooleanString(callback, false, "Unexpected http status code: " + status);
		} else {
			UserAccount.getInstance()._acks.add(setID);
			UserAccount.getInstance().save();
			ResponseNotifier.notifyBooleanString(callback, true, null);
		}
	}

	/**
	 * The set ID is sent as a string property, e.g. 42 becomes "set":"42".
	 */
	public static void sendAcknowledgment(int setID, BooleanStringCallback callback) {
		JsonObject params = new JsonObject();
		params.addProperty("set", String.valueOf(setID));

		JsonRequestTask task = new JsonRequestTask();
		JsonRequestTask.PostRequestData requestData = null;
		try {
			requestData = new JsonRequestTask.PostRequestData("api/v1/set_acknowledgment_log/", null, params, (result, status, error) -> UserAccount.handleAckResponse(callback, setID, result, status, error));
		} catch (MalformedURLException ex) {
			ResponseNotifier.notifyBooleanString(callback, false, ex.getLocalizedMessage());
		}
		task.execute(requestData);
	}

	/**
	 * Returns success at once when nothing is queued or the set does not qualify, so callers can
	 * call this unconditionally.
	 */
	public static void sendDownloadLog(ProtocolSet set, boolean offlineUsage, BooleanStringCallback callback) {
		if (!hasPendingDownloadLog(set)) {
			ResponseNotifier.notifyBooleanString(callback, true, null);
			return;
		}
		JsonObject params = new JsonObject();
		params.addProperty("set", String.valueOf(set.primaryKey));
		// delayed_log is the inverse of offlineUsage as a string: offlineUsage true sends "false".
		params.addProperty("delayed_log", String.valueOf(!offlineUsage));
		if (Util.hasTargetIdentifier()) {
			params.addProperty("set_meta_filter", Util.getTargetIdentifier());
		}

		JsonRequestTask task = new JsonRequestTask();
		JsonRequestTask.PostRequestData requestData = null;
		try {
			requestData = new JsonRequestTask.PostRequestData("api/v1/set_download_log/", null, params, (result, status, error) -> UserAccount.handleDownloadLogResponse(callback, set, result, status, error));
		} catch (MalformedURLException ex) {
			ResponseNotifier.notifyBooleanString(callback, false, ex.getLocalizedMessage());
		}
		task.execute(requestData);
	}

	/**
	 * Overwrites names, permissions and acks from the response rather than merging; the only
	 * return is true.
	 */
	public static boolean applyAccountJson(JsonObject rootObject) {
		JsonObject userObject = rootObject.getAsJsonObject("user");
		com.google.gson.JsonElement permissionObject = rootObject.getAsJsonObject("my_permissions");
		com.google.gson.JsonElement acksObject = rootObject.getAsJsonArray("my_acks");
		String firstName = userObject.get("first_name").getAsString();
		String lastName = userObject.get("last_name").getAsString();
		UserAccount.getInstance()._firstName = firstName;
		UserAccount.getInstance()._lastName = lastName;
		Type permissionsType = new TypeToken<HashMap<String, ArrayList<PermissionObject>>>() {}.getType();
		// The TypeToken keeps the generic map and list element types, which Gson needs to build
		// PermissionObject lists instead of untyped maps.
		getInstance()._permissions = new com.google.gson.Gson().fromJson(permissionObject.toString(), permissionsType);
		Type acksType = new TypeToken<ArrayList<Integer>>() {}.getType();
		getInstance()._acks = new com.google.gson.Gson().fromJson(acksObject.toString(), acksType);
		// Start syncing on the main thread after a short delay.
		android.os.Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.postDelayed(UserAccount::startSyncing, 100);
		return true;
	}

	/**
	 * Stripped sets are never queued, so hasPendingDownloadLog stays false for them.
	 */
	public static void queueDownloadLog(ProtocolSet set) {
		if (!set.dataStripped) {
			UserAccount.getInstance()._pendingDownloadLogPosts.add(set.primaryKey);
			UserAccount.getInstance().save();
		}
	}

	/**
	 * Clears the account data and persists it before the token removal; returns false only when
	 * the token could not be removed, in which case the protocol list is not refreshed.
	 */
	public static boolean logout() {
		getInstance().initCollections();
		getInstance().save();
		Activity act = Util.getMainActivity();
		// Runs on the UI thread because getMainActivity is used to schedule it; the token removal
		// below does not wait for it.
		act.runOnUiThread(UserAccount::stopSyncing);
		if (!UserAccount.removeStoredToken()) {
			Util.logError("Failed to remove token from keychain.");
			return false;
		} else {
			ProtocolStore.getInstance().settingsPanel.refreshProtocolList();
		}
		return true;
	}

	/**
	 * All four conditions must hold: a target identifier, a nonzero acknowledgment set ID, QA or
	 * Verified access, and data that is not stripped; then the answer is whether the ID is missing
	 * from the acks.
	 */
	public static boolean needsAcknowledgment(ProtocolSet set) {
		if (set == null) {
			return false;
		}
		if (Util.hasTargetIdentifier() && set.acknowledgmentSetID != 0 && isQaOrVerified(set) && !set.dataStripped) {
			return !UserAccount.getInstance()._acks.contains(set.acknowledgmentSetID);
		}
		return false;
	}

	/**
	 * Requires a target identifier, a nonzero primary key and QA or Verified access before
	 * consulting the pending set.
	 */
	public static boolean hasPendingDownloadLog(ProtocolSet set) {
		if (set == null) {
			return false;
		}
		if (Util.hasTargetIdentifier() && set.primaryKey != 0 && isQaOrVerified(set)) {
			return UserAccount.getInstance()._pendingDownloadLogPosts.contains(set.primaryKey);
		}
		return false;
	}

	/**
	 * Reads the fields at click time, so edits made after the dialog opened are what gets sent.
	 */
	private static void submitAckCredentials(EditText usernameField, EditText passwordField, ProtocolSet set,
	                                         BooleanCallback callback, DialogInterface dialog, int which) {
		UserAccount.login(usernameField.getText().toString(), passwordField.getText().toString(),
				(credentialResult, serverMessage) -> handleCredentialResult(set, callback, credentialResult, serverMessage));
	}

	/**
	 * Chosen by "later" on the credentials dialog: queues an unsuccessful message with an empty
	 * detail and ends the flow with false.
	 */
	private static void cancelAckDialog(BooleanCallback callback, DialogInterface dialog, int which) {
		Util.queueDialogMessage(R.string.alertSubject, Util.getFormattedString(R.string.receiptAckUnsuccessful, ""),
				null, false, false, false, false);
		ResponseNotifier.notifyBoolean(callback, false);
	}

	/**
	 * Not cancelable, so the user must pick submit or later and the callback is always reached
	 * through one of them.
	 */
	private static void showAckDialog(Context context, View layoutView, EditText usernameField, EditText passwordField,
	                                  ProtocolSet set, BooleanCallback callback) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.receiptAckSubject)
				.setView(layoutView)
				.setCancelable(false)
				.setPositiveButton(R.string.submit,
						(dialog1, which) -> submitAckCredentials(usernameField, passwordField, set, callback, dialog1, which))
				.setNegativeButton(R.string.later,
						(dialog1, which) -> cancelAckDialog(callback, dialog1, which))
				.create();
		dialog.show();

		// getButton returns the button only after show, which is why the watcher is attached here;
		// only the password field is watched.
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		new RequiredFieldsWatcher(positiveButton).watch(passwordField);
	}

	/**
	 * Entry point of the acknowledgment flow; the callback gets true straight away when no
	 * acknowledgment is needed.
	 */
	public static void showReceiptAckDialog(final ProtocolSet set, BooleanCallback callback) {
		final Context context = Util.getCurrentActivity();
		if (!UserAccount.needsAcknowledgment(set)) {
			ResponseNotifier.notifyBoolean(callback, true);
			return;
		} else if (context == null) {
			ResponseNotifier.notifyBoolean(callback, false);
			return;
		}
		// The view is inflated and filled before the UI-thread post; the username is pre-filled
		// from the stored token, which may be null.
		final View layoutView = Util.getMainActivity().getLayoutInflater().inflate(R.layout.receipt_ack, null);
		TextView ackText = layoutView.findViewById(R.id.ackText);
		final EditText usernameField = layoutView.findViewById(R.id.usernameText);
		final EditText passwordField = layoutView.findViewById(R.id.passwordText);
		ackText.setText(set.protocolData.receiptAckText);
		usernameField.setText(UserAccount.getUsername());
		Activity act = Util.getMainActivity();
		act.runOnUiThread(() -> showAckDialog(context, layoutView, usernameField, passwordField, set, callback));
	}

	/**
	 * Builds the address by appending "signup" to the store's usePortal value.
	 */
	private static void openSignUp(View v) {
		Util.openUrl(ProtocolStore.getInstance().usePortal + "signup");
	}

	/**
	 * On success the dialog closes and the protocol list is rebuilt; on failure the spinner hides,
	 * the three buttons are re-enabled, and the error is shown so the user can retry in the same
	 * dialog.
	 */
	private static void updateLoginUi(Boolean success, AlertDialog dialog, ProgressBar activityIndicator,
	                                  Button button,Button positive, Button negative,
	                                  TextView errorTextView, String errorMsg) {
		if (success) {
			dialog.dismiss();
			ProtocolStore.getInstance().settingsPanel.refreshProtocolList();
		} else {
			activityIndicator.setVisibility(View.INVISIBLE);
			button.setEnabled(true);
			positive.setEnabled(true);
			negative.setEnabled(true);
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(errorMsg);
		}
	}

	/**
	 * The callback fires only on success; a failure keeps the dialog open, and the callback is
	 * reached later through the sign-out path instead.
	 */
	private static void handleLoginUiResult(BooleanCallback callback, Activity activity, AlertDialog dialog, ProgressBar activityIndicator,
			Button button, Button positive, Button negative, TextView errorTextView, Boolean success, String errorMsg) {
		if (success) {
			ResponseNotifier.notifyBoolean(callback, true);
		}
		activity.runOnUiThread(() -> updateLoginUi(success, dialog, activityIndicator,
				button, positive, negative, errorTextView, errorMsg));
	}

	/**
	 * The parameters button, positive and negative receive the dialog's sign-in button, cancel
	 * button and sign-up button in that order; all three are disabled while the request runs.
	 */
	private static void attemptLogin(EditText usernameField, EditText passwordField, ProgressBar activityIndicator,
			Button button, Button positive, Button negative, BooleanCallback callback,
			Activity activity, AlertDialog dialog, TextView errorTextView, View v) {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		activityIndicator.setVisibility(View.VISIBLE);
		button.setEnabled(false);
		positive.setEnabled(false);
		negative.setEnabled(false);
		UserAccount.login(username, password,
				(loginResult, errorMsg) -> handleLoginUiResult(callback, activity, dialog, activityIndicator,
						button, positive, negative, errorTextView, loginResult, errorMsg));
	}

	/**
	 * Used as the confirm-sign-out action; the false result leads handleRevokeResult to call
	 * logout in the revoked-token flow.
	 */
	private static void cancelSignOut(AlertDialog dialog, BooleanCallback callback, View v) {
		dialog.dismiss();
		ResponseNotifier.notifyBoolean(callback, false);
	}

	/**
	 * Closes this dialog and opens a new one with the same arguments, so the confirm state is
	 * reset.
	 */
	private static void retryLogin(AlertDialog dialog, String errorMessage, String signOutConfirmMessage,
			boolean allowCreateNewAccount, BooleanCallback callback, View v) {
		dialog.dismiss();
		showLoginDialog(errorMessage, signOutConfirmMessage, allowCreateNewAccount, callback);
	}

	/**
	 * Here button is the dialog's cancel button; with a confirm message, cancel becomes a two-step
	 * action, otherwise it closes the dialog and reports false.
	 */
	private static void showSignOutConfirm(String signOutConfirmMessage, EditText usernameField,
			EditText passwordField, Button button, TextView errorTextView, AlertDialog dialog, BooleanCallback callback,
			Button positive, String errorMessage, boolean allowCreateNewAccount, View v) {
		if (signOutConfirmMessage != null) {
			usernameField.setVisibility(View.GONE);
			passwordField.setVisibility(View.GONE);
			button.setText(R.string.confirmSignOut);
			button.setEnabled(false);
			// Keeps the confirm button disabled for 3000 ms so a quick double tap on cancel cannot
			// sign the user out at once.
			new android.os.Handler().postDelayed(() -> enableButton(button), 3000);
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(signOutConfirmMessage);
			button.setOnClickListener((final View v1) -> cancelSignOut(dialog, callback, v1));
			positive.setText(R.string.retry);
			positive.setEnabled(true);
			positive.setOnClickListener((final View v1) -> retryLogin(dialog, errorMessage, signOutConfirmMessage, allowCreateNewAccount, callback, v1));
		} else {
			dialog.dismiss();
			ResponseNotifier.notifyBoolean(callback, false);
		}
	}

	/**
	 * Needs a current activity to inflate into; the callback receives true on a successful login
	 * or false on cancel or confirmed sign-out.
	 */
	public static void showLoginDialog(String errorMessage, String signOutConfirmMessage, boolean allowCreateNewAccount, BooleanCallback callback) {
		Activity activity = Util.getCurrentActivity();
		View loginLayoutView = activity.getLayoutInflater().inflate(R.layout.user_account_login, null);
		EditText usernameField = loginLayoutView.findViewById(R.id.usernameText);
		EditText passwordField = loginLayoutView.findViewById(R.id.passwordText);
		passwordField.setTypeface(Typeface.DEFAULT);

		TextView errorTextView = loginLayoutView.findViewById(R.id.errorText);
		Button signUpButton = loginLayoutView.findViewById(R.id.signUpButton);
		if (!allowCreateNewAccount) {
			signUpButton.setVisibility(View.GONE);
		}
		ProgressBar activityIndicator = loginLayoutView.findViewById(R.id.loginActivityIndicator);
		signUpButton.setOnClickListener(UserAccount::openSignUp);
		if (errorMessage != null) {
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(errorMessage);
		}

		// Null button listeners here, replaced after show, mean the built-in handler does not
		// auto-dismiss the dialog, so it can stay open on a failed login.
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.signIn)
				.setView(loginLayoutView)
				.setCancelable(false)
				.setPositiveButton(R.string.signIn, null)
				.setNegativeButton(R.string.cancel, null)
				.create();
		dialog.show();

		// Valid only after dialog.show; before that getButton returns null.
		final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		final Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		new RequiredFieldsWatcher(positive)
				.watch(usernameField, passwordField);
		positive.setOnClickListener((final View v) -> attemptLogin(usernameField, passwordField, activityIndicator,
				positive, negative, signUpButton, callback, activity, dialog, errorTextView, v));
		// The cancel click is routed through showSignOutConfirm, which decides between closing now
		// and the confirm step.
		negative.setOnClickListener(
				(final View v) -> showSignOutConfirm(signOutConfirmMessage, usernameField, passwordField, negative,
						errorTextView, dialog, callback, positive, errorMessage, allowCreateNewAccount, v));
	}
}
