/*
 * Static helpers tie the app's activities, storage and user-facing dialogs to shared state held in
 * ProtocolStore. Errors and notices become Message objects with a Bundle; they go through a
 * handler-driven queue that shows one AlertDialog at a time, can attach a zipped debug archive,
 * and can hand that archive to an email chooser. Files are resolved by combining relative paths
 * with a StorageLocation root (internal, external, cache or a legacy external subdirectory), and
 * absolute paths bypass the root. Other helpers read resource flags, parse property-list data into
 * protocol objects and maps, and gate restricted content behind a hashed password prompt.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * All members are static, so the dialog queue, terms-of-service listeners and cached resource
 * values below are shared by every caller in the process; most helpers reach the app context
 * through ProtocolStore's main activity and need it to be set first.
 */
public class Util {
	// State
	private static BroadcastReceiver storageReceiver;
	/**
	 * Current runtime debug level, compared against the debugModeBeta and debugModeDebug resource
	 * integers; setDebugMode changes it, and isDebugEnabled and isDebugDebugMode read it.
	 */
	private static int debugMode;
	/**
	 * Set by updateExternalStorageState on registration and on each media broadcast;
	 * getLegacyExternalFile returns null while it is false.
	 */
	static boolean externalStorageReady = false;
	/**
	 * The dialog most recently shown by showPendingDialog; the handler keeps new messages waiting
	 * while it is showing, and setCurrentActivity dismisses it when the activity changes.
	 */
	static private Dialog currentDialog = null;
	/**
	 * FIFO of messages waiting for their dialog; index 0 is always the next one sent to
	 * messageHandler, and a dialog interrupted by an activity change is pushed back to the front.
	 */
	private static ArrayList<Message> pendingMessages = new ArrayList<>();
	/**
	 * Copy of the message whose dialog is currently up (or being shown); null means no queued
	 * dialog is active, which queueDialogMessage requires before sending directly.
	 */
	private static Message pendingMessage;
	/**
	 * Listeners gathered from every showTermsOfService call made while one terms dialog is open;
	 * all of them run when that dialog is answered, and then both lists are cleared.
	 */
	private static List<DialogInterface.OnClickListener> acceptListeners;
	private static List<DialogInterface.OnClickListener> declineListeners;
	/**
	 * Lazily cached value of the optional "target" integer resource, or -1 when the app does not
	 * define it.
	 */
	private static Integer targetIdentifier = null;
	/**
	 * Despite its name this caches the package-name suffix computed by getAppSuffix, not the full
	 * name.
	 */
	private static String appName = null;
	/** A handler that will allow us to queue modal error messages. It is private. */
	private static Handler messageHandler = new MessageQueueHandler();
	/**
	 * Null until the first fatal error; once created it also acts as a flag so later
	 * reportFatalError calls return immediately and only one fatal dialog is shown.
	 */
	private static Handler fatalErrorHandler = null;

	/** Used when we run into a critical error that prevents further operation */
	static void reportFatalError(String message) {
		// Only the first fatal error is handled; the handler is created here with the no-argument
		// constructor, so it posts to the Looper of the calling thread.
		if (fatalErrorHandler != null) return;
		fatalErrorHandler = new FatalErrorHandler();
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Frame 3 is treated as the caller of reportFatalError, and frames from 4 onward are
		// appended below it as the printed stack.
		String callerStr = stackTrace[3].getMethodName() + " (" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ")";
		String fullMessage = "FATAL ERROR: " + callerStr + ":" + message + "\n";
		StringBuilder stackTraceStringBuilder = new StringBuilder(fullMessage);
		for (int i = 4; i < stackTrace.length; i++) {
			stackTraceStringBuilder.append(stackTrace[i].toString()).append("\n");
		}
		fullMessage = stackTraceStringBuilder.toString();
		Message messageEvent = Message.obtain();
		Bundle bundle = new Bundle();
		// Execute in try to avoid a second exception.
		try {
			// File.createTempFile inserts a random part between prefix and suffix; that part is
			// reused for the logcat file name.
			File debugArchiveFile = File.createTempFile("debugArchive", ".zip", getStorageFile(".", StorageLocation.Internal));
			String logcatPrefix = "logcat";
			// Strips the "debugArchive" prefix and the four-character ".zip" suffix, so
			// "debugArchive12345.zip" yields "12345".
			String randomString = debugArchiveFile.getName().substring("debugArchive".length(), debugArchiveFile.getName().length() - 4);
			File logcatFile = getStorageFile(logcatPrefix + randomString + ".txt", StorageLocation.Internal);
			File[] filesToZip;
			// The active protocol's data directory is archived too when one exists, so its files
			// land in the same zip as the internal root files.
			if (getActiveProtocol() == null)
				filesToZip = new File[]{getStorageFile(".", StorageLocation.Internal)};
			else
				filesToZip = new File[]{getStorageFile(".", StorageLocation.Internal), getStorageFile(getActiveProtocol().getDataPath(), StorageLocation.Internal)};
			String[] extensionsToInclude = new String[]{".plist", ".xml", ".txt", ".dat"};
			zipFiles(debugArchiveFile, filesToZip, extensionsToInclude);
			logcatFile.delete();
			bundle.putString("debugArchivePath", debugArchiveFile.getAbsolutePath());
		} catch (Exception e) {
			// Any failure while building the archive only adds a note to the message; the fatal
			// dialog is still sent, without a debugArchivePath, so showFatalErrorDialog and its
			// buttons skip the archive.
			fullMessage = fullMessage + "\n\nUnable to generate debug archive due to exception: " + e.getMessage();
		}
		bundle.putString("messageString", fullMessage);
		messageEvent.setData(bundle);
		fatalErrorHandler.sendMessage(messageEvent);
	}

	static boolean isConnected() {
		// A missing connectivity service is treated as fatal here, while isNetworkAvailable below
		// simply returns false in that case.
		ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			reportFatalError("CONNECTIVITY_SERVICE is null");
			return false;
		}
		NetworkInfo active = connectivityManager.getActiveNetworkInfo();
		return (active != null && active.isConnected());
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Requires the active network to be both available and connected; a null service or no
		// active network gives false.
		return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();

	}

	static boolean moveStoredFile(String pathWithFile, StorageLocation oldLocation, String targetPathWithFile, StorageLocation targetLocation) {
		// Kill the file in the target directory location if it exists.
		deleteStoredFile(targetPathWithFile, targetLocation, true);
		// Try to rename.
		File oldFile = getStorageFile(pathWithFile, oldLocation);
		File newFile = getStorageFile(targetPathWithFile, targetLocation);
		// Creates the destination's parent directories so a move into a new subfolder can succeed.
		if (newFile != null) newFile.getParentFile().mkdirs();
		// Null paths give false; the rename result is the method's result, so a failed move leaves
		// the source in place.
		return pathWithFile != null && targetPathWithFile != null && oldFile.renameTo(newFile);
	}

	static void sendEmail(String to, String subject, String body, boolean includeDebugInfo, String debugArchivePath) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		Toast displayMessage;
		if (includeDebugInfo) {
			// Appends app, version, protocol and device details from buildDebugInfo below the
			// caller's text.
			body += "\n\n" + buildDebugInfo();
		}
		// The message/rfc822 MIME type narrows the chooser toward email-capable apps.
		sendIntent.setType("message/rfc822");
		if (to != null)
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		if (debugArchivePath != null) {
			File debugArchive = new File(debugArchivePath);
			// The FileProvider authority is the package name plus ".fileprovider"; getUriForFile
			// only succeeds for files under paths that provider is configured to share.
			String authority = getCurrentActivity().getPackageName() + ".fileprovider";
			if (!debugArchive.exists()) {
				body += "\n\nAttachment does not exist: " + debugArchive.getAbsolutePath();
			} else {
				try {
					// The archive is copied into the cache directory and that copy is shared, so
					// the original under the internal files directory can be deleted by the dialog
					// code right after the chooser starts.
					File outputFile = getStorageFile(debugArchive.getName(), StorageLocation.Cache);
					FileUtils.copyFile(debugArchive, outputFile);
					Uri uri = FileProvider.getUriForFile(getAppContext(), authority, outputFile);

					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				} catch (IOException e) {
					body += "\n\nIOException attaching file: " + e.getMessage();
				}
			}
		}
		if (subject != null)
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null)
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			// The chooser is started from the current activity; when no app can handle the intent
			// a short toast is shown instead.
			getCurrentActivity().startActivity(Intent.createChooser(sendIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			displayMessage = Toast.makeText(getAppContext(), "There are no email clients installed.", Toast.LENGTH_SHORT);
			displayMessage.show();
		}
	}

	/** If file list contains directories, collects files recursively. */
	static ArrayList<File> listFilesRecursive(File file, Boolean includeSubdirectories) {
		// Returns null for a null or missing path, a one-element list for a plain file, and for a
		// directory its direct files plus, only when includeSubdirectories is true, the files of
		// every nested directory; directory entries themselves are never added.
		ArrayList<File> allFiles = new ArrayList<File>();
		File[] directoryListing;
		if (file == null || !file.exists())
			return null;
		if (file.isDirectory()) {
			directoryListing = file.listFiles();
			// listFiles returns null on an I/O error or when the directory can't be read; that
			// case yields an empty list rather than null.
			if (directoryListing == null)
				return allFiles;
			for (File child : directoryListing) {
				if (child.isDirectory()) {
					if (includeSubdirectories) {
						allFiles.addAll(listFilesRecursive(child, true));
					}
				} else {
					allFiles.add(child);
				}
			}
			return allFiles;
		} else {
			allFiles.add(file);
			return allFiles;
		}
	}

	/** Produces a sorted view to be displayed in a list view. */
	static ArrayList<ProtocolEntry> buildOrderedList(HashMap<String, HashMap<String, Object>> data) {
		// Each map value becomes a ProtocolEntry; entries whose sortOrder is -1 are numbered 0, 1,
		// 2 in the map's iteration order before the whole list is sorted ascending by sortOrder.
		if (data == null) return null;
		ArrayList<ProtocolEntry> orderedList = new ArrayList<ProtocolEntry>();
		int groupOrder = 0;
		for (String key : data.keySet()) {
			ProtocolEntry newValue = new ProtocolEntry(data.get(key));
			if (newValue.sortOrder == -1) {
				newValue.sortOrder = groupOrder;
				groupOrder++;
			}
			orderedList.add(newValue);
		}
		Collections.sort(orderedList, new Comparator<ProtocolEntry>() {
			@Override
			public int compare(ProtocolEntry d1, ProtocolEntry d2) {
				// Subtraction gives negative, zero or positive for ascending order; entries with
				// equal sortOrder keep their relative order because Collections.sort is stable.
				return d1.sortOrder - d2.sortOrder;
			}
		});
		return orderedList;
	}

	// Storage locations for app files.
	enum StorageLocation {None, Internal, External, LegacyExternal, Cache;}

	static String buildDebugInfo() {
		// Builds the plain-text block appended to support emails: friendly app name, version with
		// beta/debug tag, active protocol name and date or "None.", then SDK level, model,
		// manufacturer and product.
		String bodyText = "Please leave the following debug information:\n" + getAppFriendlyName() + "\n";
		bodyText += "VERSION: " + Util.getVersionDisplayName() + " \n";
		bodyText += "Active Protocol: ";
		if (getActiveProtocol() != null)
			bodyText += getActiveProtocol().display + " (" + getActiveProtocol().date + ")\n";
		else
			bodyText += "None.\n";
		bodyText += "OS: " + Build.VERSION.SDK_INT + "\n";
		bodyText += "MODEL: " + Build.MODEL + "\n";
		bodyText += "MANUFACTURER: " + Build.MANUFACTURER + "\n";
		bodyText += "PRODUCT: " + Build.PRODUCT + "\n";
		return bodyText;
	}

	/**
	 * Shows one queued dialog at a time: if a dialog is already showing the message is copied to
	 * the back of the queue, otherwise it becomes pendingMessage and is displayed.
	 */
	static private class MessageQueueHandler extends Handler {
		@Override
		public void handleMessage(@NonNull Message msg) {
			// A message sent while a queued dialog still shows waits its turn.
			if (currentDialog != null && currentDialog.isShowing()) {
				// Message.obtain(msg) copies the message because the original is recycled by the
				// Looper after handleMessage returns.
				pendingMessages.add(Message.obtain(msg));
				return;
			}
			pendingMessage = Message.obtain(msg);
			Util.showPendingDialog(msg);
		}
	}

	/**
	 * Receives the single message posted by reportFatalError and shows the blocking fatal dialog.
	 */
	static private class FatalErrorHandler extends Handler {
		@Override
		public void handleMessage(@NonNull Message msg) {
			Util.showFatalErrorDialog(msg);
		}
	}

	/**
	 * Called on each activity change; a dialog shown on the old activity is dismissed and its
	 * message pushed back to the front of the queue so it is shown again on the new activity.
	 */
	static void setCurrentActivity(Activity current) {
		Util.logDebug("Activity = " + current);
		if (pendingMessage != null) {
			// The decision to set the pending message back into the queue is dependent on there being an activity, so it is ok
			// to execute this code before config changes are registered and before activity is set.
			pendingMessages.add(0, pendingMessage);
			pendingMessage = null;
			if (currentDialog != null) {
				currentDialog.dismiss();
				currentDialog = null;
			}
		}
		// With a null activity the queue is left waiting; the next non-null activity restarts it
		// from index 0.
		ProtocolStore.getInstance().activity = current;
		if (current == null) return;
		if (pendingMessages.size() > 0 && pendingMessage == null) {
			messageHandler.sendMessage(pendingMessages.remove(0));
		}
	}

	/**
	 * Without any activity there is nothing to show the error on, so the process exits at once.
	 */
	static private void showFatalErrorDialog(Message msg) {
		if (getCurrentActivity() == null) {
			System.exit(1);
		}
		String bodyText = msg.getData().getString("messageString");
		String debugArchivePath = msg.getData().getString("debugArchivePath");
		if (isDebugEnabled()) {
			Util.writeLog("e", "PPP", bodyText);
		}

		// The dialog is built on the main tabs activity from ProtocolStore, not on the current
		// activity that was checked above.
		TabsFragmentActivity activity = getMainActivity();

		final CheckBox checkBox = new CheckBox(activity);
		checkBox.setChecked(false);
		TextView textView = new TextView(activity);
		textView.setText(R.string.IncludeDebugBundle);
		LinearLayout checkBoxLayout = new LinearLayout(activity);
		checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
		checkBoxLayout.addView(checkBox);
		checkBoxLayout.addView(textView);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog can't be cancelled, and both buttons end with System.exit(1), so every path
		// out of a fatal error terminates the process.
		builder.setMessage(bodyText).setTitle("Fatal Error").setCancelable(false).setView(checkBoxLayout).setPositiveButton("Quit", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
			    // Delete debug archive.
			    if (debugArchivePath != null) {
			    	deleteRecursively(new File(debugArchivePath), true);
			    }
			    dialog.dismiss();
			    System.exit(1);
		  }})
			.setNegativeButton("E-Mail", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				// The archive is attached only when the box is ticked; otherwise it is deleted
				// right after the email intent is built.
				sendEmail("support@vendor.example", "Fatal Error", bodyText, true, checkBox.isChecked() ? debugArchivePath : null);
				if (debugArchivePath != null && !checkBox.isChecked()) {
					deleteRecursively(new File(debugArchivePath), true);
				}
				dialog.dismiss();
				System.exit(1);
			}});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Pulls subject resource, text, button options, archive path and optional protocol ID out of
	 * the bundle, builds the dialog and records it in currentDialog; every button passes control
	 * to the next queued message or clears pendingMessage when the queue is empty.
	 */
	private static void showPendingDialog(Message msg) {
		Activity activity = getCurrentActivity();
		if (activity == null) {
			// No activity to attach to: the message returns to the front of the queue and
			// pendingMessage is cleared, so setCurrentActivity will resend it later.
			pendingMessages.add(0, Message.obtain(msg));
			pendingMessage = null;
			return;
		}
		final Bundle bundle = msg.getData();
		final int subjectResId = bundle.getInt("subjectResId");
		final String bodyText = bundle.getString("messageString");
		final String title = getFormattedString(subjectResId);
		final boolean ignoreOption = bundle.getBoolean("ignoreOption");
		final boolean email = bundle.getBoolean("email");
		final String debugArchivePath = bundle.getString("debugArchivePath");
		final ProtocolStore store = ProtocolStore.getInstance();

		// When the Ignore option is offered, the message state is recorded with both flags true as
		// soon as the dialog is shown, on the protocol if the bundle carries protocolId and
		// otherwise on the store; the Ignore button later records it again with the second flag
		// false.
		if (ignoreOption) {
			if (bundle.containsKey("protocolId")) {
				ProtocolSet set = findProtocolById(bundle.getInt("protocolId"));
				set.updateMessageState(subjectResId, bodyText, true, true);
			} else {
				store.setIgnored(subjectResId, bodyText, true, true);
			}
		}

		final CheckBox checkBox = new CheckBox(activity);
		checkBox.setChecked(false);
		LinearLayout checkBoxLayout = null;
		// The include-archive checkbox is shown only when an archive exists; otherwise setView
		// receives null and the dialog has no custom view.
		if (debugArchivePath != null) {
			TextView textView = new TextView(activity);
			textView.setText(R.string.IncludeDebugBundle);
			checkBoxLayout = new LinearLayout(activity);
			checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
			checkBoxLayout.addView(checkBox);
			checkBoxLayout.addView(textView);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(bodyText).setTitle(title).setCancelable(false).setView(checkBoxLayout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Delete debug archive.
				if (debugArchivePath != null) {
					deleteRecursively(new File(debugArchivePath), true);
				}
				dialog.dismiss();
				// Sending the next message through messageHandler instead of calling
				// showPendingDialog directly lets this dialog finish dismissing before the next
				// one is built.
				if (pendingMessages.size() > 0) {
					messageHandler.sendMessage(pendingMessages.remove(0));
				} else {
					pendingMessage = null;
				}
			}
		});
		if (ignoreOption) {
			builder.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (debugArchivePath != null) {
						deleteRecursively(new File(debugArchivePath), true);
					}
					if (bundle.containsKey("protocolId")) {
						ProtocolSet set = findProtocolById(bundle.getInt("protocolId"));
						set.updateMessageState(subjectResId, bodyText, true, false);
					} else {
						store.setIgnored(subjectResId, bodyText, true, false);
					}
					if (pendingMessages.size() > 0) {
						messageHandler.sendMessage(pendingMessages.remove(0));
					} else {
						pendingMessage = null;
					}
					dialog.dismiss();
				}
			});
		}
		if (email) {
			builder.setNegativeButton("E-Mail", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The archive is attached only when the checkbox is ticked, and is deleted
					// here when it is not.
					sendEmail("support@vendor.example", title, bodyText, true, checkBox.isChecked() ? debugArchivePath : null);
					if (pendingMessages.size() > 0) {
						messageHandler.sendMessage(pendingMessages.remove(0));
					} else {
						pendingMessage = null;
					}
					if (debugArchivePath != null && !checkBox.isChecked()) {
						deleteRecursively(new File(debugArchivePath), true);
					}
					dialog.dismiss();
				}
			});
		}
		currentDialog = builder.create();
		currentDialog.show();
	}

	/**
	 * Queues a dialog message to be shown on the UI thread, one dialog at a time.
	 * Returns false if the message is currently ignored.
	 *
	 * @param subjectResId The ID of the dialog subject in the string resource.
	 * @param message      The text of the message itself.
	 */
	static boolean queueDialogMessage(int subjectResId, String message,
									  Integer protocolId, boolean offerEmail, boolean includeDebugArchive, boolean offerIgnore, boolean resetIgnore) {
		// resetIgnore clears any recorded state for this subject and text before the duplicate
		// check, so a message ignored earlier can be shown again.
		ProtocolStore store = ProtocolStore.getInstance();
		if (resetIgnore) {
			if (protocolId != null) {
				ProtocolSet protocol = findProtocolById(protocolId);
				protocol.updateMessageState(subjectResId, message, false, false);
			} else {
				store.setIgnored(subjectResId, message, false, false);
			}
		}

		if (protocolId != null) {
			ProtocolSet protocolSet = findProtocolById(protocolId);
			// Returns false without queueing when the protocol already holds this subject and
			// text, or, without a protocol, when the store marks it ignored.
			if (protocolSet.hasMessage(subjectResId, message)) return false;
		} else {
			if (store.isIgnored(subjectResId, message)) {
				return false;
			}
		}

		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		if (includeDebugArchive) {
			try {
				// Same archive steps as reportFatalError: a temp zip under the internal files
				// directory containing the internal root files, plus the given protocol's data
				// directory when protocolId is set.
				File debugArchiveFile = File.createTempFile("debugArchive", ".zip", getStorageFile(".", Util.StorageLocation.Internal));
				String logcatPrefix = "logcat";
				String randomString = debugArchiveFile.getName().substring("debugArchive".length(), debugArchiveFile.getName().length() - 4);
				File logcatFile = getStorageFile(logcatPrefix + randomString + ".txt", Util.StorageLocation.Internal);
				File[] filesToZip;
				if (protocolId != null) {
					filesToZip = new File[]{getStorageFile(".", Util.StorageLocation.Internal), getStorageFile(findProtocolById(protocolId).getDataPath(), Util.StorageLocation.Internal)};
				} else {
					filesToZip = new File[]{getStorageFile(".", Util.StorageLocation.Internal)};
				}
				String[] extensionsToInclude = new String[]{".plist", ".xml", ".txt", ".dat"};
				zipFiles(debugArchiveFile, filesToZip, extensionsToInclude);
				logcatFile.delete();
				bundle.putString("debugArchivePath", debugArchiveFile.getAbsolutePath());
			} catch (IOException e) {
				// Archive failure is only noted in the message text, and the dialog is still
				// queued without an archive path.
				message += "\n\nUnable to generate debug archive due to exception: " + e.getMessage();
			}
		}
		bundle.putString("messageString", message);
		bundle.putInt("subjectResId", subjectResId);
		bundle.putBoolean("email", offerEmail);
		bundle.putBoolean("ignoreOption", offerIgnore);
		if (protocolId != null) {
			bundle.putInt("protocolId", protocolId);
		}
		msg.setData(bundle);
		// Sent straight to the handler only when nothing is queued, an activity exists and no
		// dialog is active; otherwise it waits at the back of the queue, keeping messages in
		// arrival order.
		if (pendingMessages.size() == 0 && getCurrentActivity() != null && pendingMessage == null) {
			messageHandler.sendMessage(msg);
		} else {
			pendingMessages.add(msg);
		}
		return true;
	}

	static void reportError(String message, Integer protocolId) {
		// Exclude logging functions in the stack trace; start with caller.
		int callerIndex = 3;
		StackTraceElement[] lines = Thread.currentThread().getStackTrace();
		while (lines[callerIndex].getFileName().contains("Util")) {
			callerIndex++;
		}
		String callerStr = lines[callerIndex].getMethodName() + " (" + lines[callerIndex].getFileName() + ":" + lines[callerIndex].getLineNumber() + ")";
		String fullMessage = callerStr + ":" + message;
		if (isDebugEnabled()) {
			Util.writeLog("e", "PPP", "ERROR: " + fullMessage + "\n");
		}
		// Errors always offer email and a debug archive, never the Ignore option, and never reset
		// ignore state.
		queueDialogMessage(R.string.errorSubject, fullMessage, protocolId, true, true, false, false);
	}

	static void logError(String message) {
		ProtocolSet protocol = getActiveProtocol();
		// Errors are tied to the active protocol when there is one, which puts that protocol's
		// data directory into the debug archive.
		reportError(message, protocol != null ? protocol.protocolId : null);
	}

	static void logDebugError(String message) {
		StackTraceElement[] lines = Thread.currentThread().getStackTrace();
		// The debug dialog appears only in beta or debug modes; in other modes this call has no
		// visible effect.
		String callerStr = lines[3].getMethodName() + " (" + lines[3].getFileName() + ":" + lines[3].getLineNumber() + ")";
		String fullMessage = callerStr + ":" + message;

		if (isDebugEnabled()) {
			Util.writeLog("i", "PPP", "DEBUG: " + fullMessage + "\n");
			queueDialogMessage(R.string.debugSubject, fullMessage, null, true, true, false, false);
		}
	}

	static void reportException(Exception e) {
		// The exception's location is taken from frame 3 of the current thread, not from the
		// exception's own stack trace; the full trace goes to standard error.
		logError("Unexpected exception at " + Thread.currentThread().getStackTrace()[3].toString() + ":\n" + e.toString());
		e.printStackTrace();
	}

	static PackageInfo getPackageInfo() {
		try {
			return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			reportException(e);
			// When the package can't be found, an empty PackageInfo is returned after the error is
			// reported, so callers get empty fields instead of an exception.
			return new PackageInfo();
		}
	}

	static String getVersionDisplayName() {
		String versionName = getPackageInfo().versionName;
		// The suffix follows the originalDebugMode resource, not the runtime debugMode set through
		// setDebugMode.
		if (getOriginalDebugMode() == Util.getDebugModeBeta()) versionName += " beta";
		else if (getOriginalDebugMode() == Util.getDebugModeDebug()) versionName += " debug";
		return versionName;
	}

	static void showTermsOfService(final DialogInterface.OnClickListener accept, DialogInterface.OnClickListener decline) {
		final ProtocolStore store = ProtocolStore.getInstance();
		if (acceptListeners == null) {
			acceptListeners = new ArrayList<>();
		}
		if (declineListeners == null) {
			declineListeners = new ArrayList<>();
		}
		// A null decline listener is replaced by one that exits the process, so declining the
		// terms closes the app unless the caller supplies its own handling.
		final DialogInterface.OnClickListener declineEffective = decline == null ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		} : decline;
		acceptListeners.add(accept);
		declineListeners.add(declineEffective);
		// A terms dialog is already open; this caller's listeners will run when that dialog is
		// answered, so no second dialog is built.
		if (acceptListeners.size() > 1) {
			return;
		}
		Activity activity = getCurrentActivity();
		// Without an activity the terms can't be shown, so every pending decline listener runs
		// with a null dialog and which set to -1, and both lists are cleared.
		if (activity == null) {
			// Quit. Decline.
			for (int i = 0; i < declineListeners.size(); i++) {
				DialogInterface.OnClickListener declineFunction = declineListeners.get(i);
				if (declineFunction != null) declineFunction.onClick(null, -1);
			}
			acceptListeners.clear();
			declineListeners.clear();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());

		// Captures the version shown in the dialog so acceptance records exactly that version even
		// if store.tosVersion changes while the dialog is open.
		final String version = store.tosVersion;
		builder.setMessage("Effective " + store.tosVersion + "\n\n" + store.tosText).setTitle("Terms of Service").setCancelable(false).setPositiveButton("I Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				store.acceptedTOSVersion = version;
				// Run accept functions for all contexts.
				for (int i = 0; i < acceptListeners.size(); i++) {
					DialogInterface.OnClickListener acceptFunction = acceptListeners.get(i);
					if (acceptFunction != null) acceptFunction.onClick(dialog, id);
				}
				acceptListeners.clear();
				declineListeners.clear();
			}
		}).setNegativeButton(store.acceptedTOSVersion.equals(store.tosVersion) ? "Cancel" : "I Don't Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Run decline functions for all contexts.
				for (int i = 0; i < declineListeners.size(); i++) {
					DialogInterface.OnClickListener declineFunction = declineListeners.get(i);
					if (declineFunction != null) declineFunction.onClick(dialog, id);
				}
				acceptListeners.clear();
				declineListeners.clear();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

		// For terms not yet accepted, the accept button starts disabled and is enabled by a
		// Handler post 3000 ms after the dialog appears, so it can't be accepted immediately.
		if (!store.acceptedTOSVersion.equals(store.tosVersion)) {
			final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positive.setEnabled(false);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					positive.setEnabled(true);
				}
			}, 3000);
		}
	}

	/**
	 * Returns true when access needs no prompt: no restricted hash, a QA or verified account,
	 * stripped data, or a stored hash that already matches. Otherwise it shows a password dialog
	 * and returns false at once, so the caller must not treat false as a final refusal.
	 */
	static boolean promptPassword(int messageId) {
		final ProtocolSet protocol = Util.getActiveProtocol();
		if (protocol == null) {
			Util.logError("Prompting for restricted password without an active protocol.");
			return false;
		}
		if (protocol.protocolData.restrictedMD5 == null) return true;
		if (UserAccount.isQaOrVerified(protocol)) return true;
		if (protocol.dataStripped) {
			return true;
		}
		if (protocol.dataStore.passwordHash.equalsIgnoreCase(protocol.protocolData.restrictedMD5)) return true;
		// Set password.
		Activity currentActivity = Util.getCurrentActivity();
		// Nothing can be prompted without an activity, so access is refused for now.
		if (currentActivity == null) return false;
		final EditText input = new EditText(Util.getCurrentActivity());
		input.setSingleLine();
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		AlertDialog.Builder builder = new AlertDialog.Builder(Util.getCurrentActivity());
		builder.setMessage(messageId).setTitle(R.string.restrictedContentSubject).setCancelable(true).setView(input).setNegativeButton("Cancel", null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The typed password is hashed and stored whether or not it matches; a mismatch
				// re-prompts with the retry text, and updateDataStore saves the stored hash in
				// both cases.
				protocol.dataStore.passwordHash = Util.md5Hash(input.getText().toString());
				if (!protocol.dataStore.passwordHash.equalsIgnoreCase(protocol.protocolData.restrictedMD5)) {
					Util.promptPassword(R.string.restrictedContentPromptRetry);
				} else {
					showToast(getFormattedString(R.string.restrictedContentUnlocked), Toast.LENGTH_LONG);
				}
				protocol.updateDataStore();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return false;
	}

	/** This queues a single message with a resource codes for subject and body. */
	static boolean reportWithResource(int subjectResId, int messageResId, Integer protocolId, boolean offerEmail, boolean includeDebugArchive, boolean offerIgnore, boolean resetIgnore) {
		// Resolves the body resource with getFormattedString and then follows the same duplicate,
		// ignore and queueing rules as queueDialogMessage.
		return queueDialogMessage(subjectResId, getFormattedString(messageResId), protocolId, offerEmail, includeDebugArchive, offerIgnore, resetIgnore);
	}

	/**
	 * Keeps externalStorageReady current by re-reading the storage state on each media broadcast,
	 * and reads it once after registering so the flag is set before any broadcast arrives.
	 */
	static void registerStorageReceiver() {
		logCaller();
		// Determine external storage state.
		storageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Util.logDebug("Storage: " + intent.getData());
				Util.updateExternalStorageState();
			}

		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media mount and unmount broadcasts carry a file: URI, so the filter needs this scheme to
		// match them.
		filter.addDataScheme("file");
		getAppContext().registerReceiver(storageReceiver, filter);

		//  Check for initial state.
		updateExternalStorageState();
	}

	/**
	 * unregisterReceiver throws when the receiver was never registered or was already removed;
	 * that case is only logged.
	 */
	static void unregisterStorageReceiver() {
		logCaller();
		try {
			getAppContext().unregisterReceiver(storageReceiver);
		}
		catch (Exception e) {
			logDebug("Exception: " + e.getMessage());
		}
	}

	/** Records whether external storage is mounted (read-write or read-only). */
	private static void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as ready, so callers must not assume the legacy external
		// directory is writable.
		externalStorageReady = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		logDebug("External Storage = " + (externalStorageReady ? "Readable" : "Unavailable"));
	}

	static ProtocolSet requireActiveProtocol() {
		// Throws NullPointerException when no protocol panel or protocol set is active, for
		// callers that can't continue without one.
		return Objects.requireNonNull(getActiveProtocol());
	}

	static void logCaller() {

		StackTraceElement[] lines = Thread.currentThread().getStackTrace();
		// Frame 3 is taken as the method that called logCaller; only its file, line and method
		// name are logged.
		String callerStr = "(" + lines[3].getFileName() + ":" + lines[3].getLineNumber() + ") " + lines[3].getMethodName();
		if (getAppContext() != null) {
			Util.writeLog("d", "PPP", "LOG: " + callerStr + "\n");
		}
	}

	static void logDebug(String message) {
		StackTraceElement[] lines = Thread.currentThread().getStackTrace();
		String callerStr = "(" + lines[3].getFileName() + ":" + lines[3].getLineNumber() + ") " + lines[3].getMethodName();
		if (getAppContext() != null) {
			Util.writeLog("d", "PPP", "LOG: " + callerStr + ": " + message + "\n");
		}
	}

	static ProtocolSet getActiveProtocol() {
		// The active protocol is whatever set the protocol panel holds, and null when no panel
		// exists.
		ProtocolManager fragment = ProtocolStore.getInstance().protocolPanel;
		if (fragment == null) {
			return null;
		}
		return fragment.protocolSet;
	}

	/** Gets free internal space in bytes. */
	static long getFreeInternalSpace() {
		// Free bytes available to this app on the volume holding its internal files directory.
		return getAppContext().getFilesDir().getUsableSpace();
	}

	static String getTosOverride() {
		// If the string resource is defined, return it. Otherwise null.
		int id = getAppResources().getIdentifier("TOSOverride", "string", getAppContext().getPackageName());
		// getIdentifier returns 0 when the app does not define the resource.
		if (id == 0) return null;
		else return getAppResources().getString(id);
	}

	static String getTosPreface() {
		// If the string resource is defined, return it. Otherwise null.
		int id = getAppResources().getIdentifier("TOSPreface", "string", getAppContext().getPackageName());
		if (id == 0) return null;
		else return getAppResources().getString(id);
	}

	static ArrayList<ProtocolSet> parseProtocols(PropertyListHandler protocolListHandler) {
		// Iterate through the current source plist to build an array of ProtocolSets.
		HashMap<String, Object> handlerRoot = (HashMap<String, Object>) protocolListHandler.root;

		if (handlerRoot == null) {
			Util.logDebug("Null root for handler.");
			return null;
		}
		// The root must map "protocolList" to a list of property maps; each map is wrapped in a
		// ProtocolSet in list order.
		ArrayList<HashMap<String, Object>> newProtocolSets = (ArrayList<HashMap<String, Object>>) handlerRoot.get("protocolList");
		ArrayList<ProtocolSet> protocolSets = new ArrayList<ProtocolSet>();
		HashMap<String, Object> protocolData;
		for (int i = 0; i < newProtocolSets.size(); i++) {
			protocolData = newProtocolSets.get(i);
			if (protocolData.get("ID") == null) {
				// Default the ID to the list index.
				protocolData.put("ID", i);
			}
			ProtocolSet protocolSet = new ProtocolSet(protocolData);
			protocolSets.add(protocolSet);
			// Turns on the user-account display when the app has a target identifier, this entry's
			// ID matches it, and the entry has the "useDB" option (or its "useDBAndroid" override)
			// set.
			if (hasTargetIdentifier() && (Integer) protocolData.get("ID") == getTargetIdentifier() && Util.getBooleanOption(protocolData, "useDB")) {
				ProtocolStore.getInstance().showUserAccount = true;
			}
		}
		return protocolSets;
	}

	/**
	 * A null path gives null; a path starting with '/' is returned as is, ignoring the location;
	 * otherwise the path is resolved under the chosen root. None logs an error and returns null,
	 * and LegacyExternal may also return null.
	 */
	static File getStorageFile(String pathWithFile, StorageLocation externalOption) {
		if (pathWithFile == null) {
			return null;
		}
		// Absolute path check. Allows access to specific files.
		if (pathWithFile.length() > 0 && pathWithFile.charAt(0) == '/') {
			return new File(pathWithFile);
		}

		File file = null;
		switch (externalOption) {
			case Internal:
				file = new File(getAppContext().getFilesDir(), pathWithFile);
				break;
			case External:
				file = new File(getAppContext().getExternalFilesDir(null), pathWithFile);
				break;
			case LegacyExternal:
				file = getLegacyExternalFile(pathWithFile);
				break;
			case Cache:
				file = new File(getAppContext().getCacheDir(), pathWithFile);
				break;
			case None:
				logError("Attempting to get file with storage location None.");
				break;
		}
		return file;
	}

	/**
	 * Resolves under the public external storage root plus the app's appSubdirectory string, and
	 * returns null while external storage is not mounted.
	 */
	private static File getLegacyExternalFile(String pathWithFile) {
		if (pathWithFile == null) return null;
		if (!externalStorageReady) {
			logDebug("No external storage available.");
			return null;
		}
		if (Environment.getExternalStorageDirectory() == null) {
			logDebug("No external files dir.");
			return null;
		}
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getAppSubdirectory();
		return new File(path, pathWithFile);
	}

	/**
	 * Creates missing parent directories and the file itself, returning null if the file still
	 * does not exist afterwards; an existing file is opened and truncated by FileOutputStream.
	 */
	static @Nullable FileOutputStream createOutputStream(File fileHandle) throws IOException {
		// Create the parent directory.
		fileHandle.getParentFile().mkdirs();
		//noinspection ResultOfMethodCallIgnored
		fileHandle.createNewFile();
		if (!fileHandle.exists()) {
			return null;
		}
		return new FileOutputStream(fileHandle);
	}

	static @Nullable FileOutputStream openOutputFile(String pathWithFile, StorageLocation externalOption) throws IOException {
		if (pathWithFile == null) return null;
		// Legacy external storage is refused for writing: an error dialog is queued and null
		// returned.
		if (externalOption == StorageLocation.LegacyExternal) {
			logError("Attempt to get outputfile in legacy external storage.");
			return null;
		}
		return createOutputStream(getStorageFile(pathWithFile, externalOption));
	}

	static String getAppSubdirectory() {
		int resId = getAppResources().getIdentifier("appSubdirectory", "string", getAppContext().getPackageName());
		// Apps that lack the appSubdirectory string get an error dialog and null, which
		// getLegacyExternalFile then concatenates into its path.
		if (resId == 0) {
			logError("Attempting to get app subdirectory for legacy external memory in an app that lacks the string.");
			return null;
		}
		return Util.getFormattedString(resId);
	}

	static boolean fileExists(String pathWithFile, StorageLocation externalOption) {
		if (pathWithFile == null) {
			logError("null pathWithFile");
			return false;
		}
		File file = getStorageFile(pathWithFile, externalOption);
		// False for a null path, an unresolvable location, or a missing file.
		return file != null && file.exists();
	}

	static FileInputStream openInputStream(File fileHandle) {
		FileInputStream fileStream = null;
		// Returns null for a null or missing file; an open failure is reported through
		// reportException and also returns null.
		if (fileHandle != null && fileHandle.exists()) {
			try {
				fileStream = new FileInputStream(fileHandle);
			} catch (IOException e) {
				Util.reportException(e);
			}
		}
		return fileStream;
	}

	static FileInputStream openStoredFile(String pathWithFile, StorageLocation externalOption) {
		if (pathWithFile == null) {
			logError("null pathWithFile");
			return null;
		}
		return openInputStream(getStorageFile(pathWithFile, externalOption));
	}

	static void deleteStoredFile(String pathWithFile, StorageLocation externalOption, boolean quiet) {
		logDebug("pathOrFile = " + pathWithFile + ", location = " + externalOption);
		// The path is resolved with getStorageFile, so an absolute path deletes that exact file or
		// tree regardless of the location argument.
		deleteRecursively(getStorageFile(pathWithFile, externalOption), quiet);
	}

	static void deleteRecursively(File fileOrDirectory, boolean quiet) {
		// A missing target raises a debug dialog only when quiet is false; with quiet it is just
		// logged.
		if (fileOrDirectory == null || !fileOrDirectory.exists()) {
			if (!quiet) logDebugError("Called delete on non-existent file or directory.");
			else logDebug("Called delete on non-existent file or directory.");
			return;
		}
		// Children are deleted first because File.delete fails on a non-empty directory.
		if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursively(child, quiet);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Zips the direct files (not subdirectories) of each input directory whose path matches one of
	 * the extensions, then adds exclusionsList.txt naming every skipped path; any failure is
	 * rethrown as IOException naming the output zip.
	 */
	static void zipFiles(File outputZip, File[] inputDirectories, String[] extensionsToInclude) throws IOException {
		// Exclusions list
		StringBuilder excludedFiles = new StringBuilder();
		ZipOutputStream zipOutputStream = null;
		try {
			// Build a list of files from all input directories
			ArrayList<File> allFilesToZip = new ArrayList<File>();
			for (File inputDirectory : inputDirectories) {
				// Every input must be an existing directory; one bad input aborts the archive
				// before the zip file is created.
				if (!inputDirectory.exists() || !inputDirectory.isDirectory()) {
					throw new IOException("Invalid input directory: " + inputDirectory);
				}
				allFilesToZip.addAll(listFilesRecursive(inputDirectory, false));
			}

			zipOutputStream = new ZipOutputStream(new FileOutputStream(outputZip));
			for (File sourceFile : allFilesToZip) {
				// Verify file type low-budget before adding
				String path = sourceFile.getAbsolutePath();
				boolean isValidExtension = false;
				for (String extension : extensionsToInclude) {
					// A file is kept when its absolute path contains any listed extension anywhere
					// in the path.
					if (path.contains(extension)) {
						isValidExtension = true;
					}
				}
				if (!isValidExtension) {
					excludedFiles.append(path).append("\n");
					continue;
				}
				// Add a folder relative path to zip
				String parentPath = getStorageFile(".", StorageLocation.Internal).getAbsolutePath();
				// Entry names are made relative by cutting off the length of the internal files
				// root path plus one separator character, and backslashes become '/' as zip entry
				// names require.
				path = path.substring(parentPath.length() + 1);
				path = path.replace('\\', '/');
				ZipEntry zipEntry = new ZipEntry(path);
				zipEntry.setTime(sourceFile.lastModified());
				zipOutputStream.putNextEntry(zipEntry);
				FileUtils.copyFile(sourceFile, zipOutputStream);
				zipOutputStream.closeEntry();
			}
			// Write files not included in the debug archive
			ZipEntry zipEntry = new ZipEntry("exclusionsList.txt");
			zipOutputStream.putNextEntry(zipEntry);
			String exclusionString = excludedFiles.toString();
			zipOutputStream.write(exclusionString.getBytes());
			zipOutputStream.closeEntry();

			zipOutputStream.close();
		} catch (Exception e) {
			throw new IOException("Unable to compress zip file: " + outputZip, e);
		} finally {
			if (zipOutputStream != null) zipOutputStream.close();
		}
	}

	/**
	 * The resource text is used as a String.format pattern, so a literal '%' in it must be written
	 * as "%%" even when no args are given.
	 */
	static String getFormattedString(int resId, Object... args) {
		return String.format(getAppResources().getText(resId).toString(), args);
	}

	static int getIntValue(HashMap<String, Object> data, String name) {
		// A missing key gives 0; a value that is not an Integer makes the cast throw
		// ClassCastException.
		if (data.get(name) == null) {
			return 0;
		}
		return (Integer)data.get(name);
	}

	static boolean getBooleanOption(HashMap<String, Object> data, String name) {
		// A key with an "Android" suffix overrides the plain key, so "useDB" is first looked up as
		// "useDBAndroid"; an absent key gives false.
		String nameAndroid = name + "Android";
		if (data.get(nameAndroid) != null) name = nameAndroid;
		if (data.get(name) == null) {
			return false;
		}
		return (Boolean)data.get(name);
	}

	static void showUpdateDialog(int resource, String message, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
		// The positive button opens the given URL through openUrl; the negative button only closes
		// the dialog.
		builder.setMessage(message).setTitle(resource).setCancelable(true).setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Util.openUrl(url);
				dialog.dismiss();
			}
		}).setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/** Opens a URL with an ACTION_VIEW intent. */
	static void openUrl(CharSequence url) {
		// When no installed app can handle the ACTION_VIEW intent, a toast is shown instead of an
		// exception propagating.
		Uri uriUrl = Uri.parse(url.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
		try {
			getCurrentActivity().startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Util.showToast("Invalid URL in link.", Toast.LENGTH_SHORT);
		}
	}

	static int getThemeValue(int colorResId) {
		// Resolves a color resource using no theme.
		return ResourcesCompat.getColor(getAppResources(), colorResId, null);
	}

	static String getAppSuffix() {
		// Computed once and cached: the last segment of the package name, or the one before it
		// when the last is "beta", so "com.example.alpha" and "com.example.alpha.beta" both give
		// "alpha".
		if (appName == null) {
			appName = getAppContext().getPackageName();
			int index = appName.lastIndexOf('.');
			String execSuffix = appName.substring(index + 1);
			if (execSuffix.equalsIgnoreCase("beta")) {
				int secondToLast = appName.lastIndexOf('.', index - 1);
				execSuffix = appName.substring(secondToLast + 1, index);
			}
			appName = execSuffix;
		}
		return appName;
	}

	static ActivityManager getActivityManager() {
		return (ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
	}

	static ArrayList<View> getAllChildViews(View view) {

		// Pre-order walk: the view itself comes first, then each child's subtree in child order.
		ArrayList<View> allchildren = new ArrayList<View>();
		allchildren.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++) {
				allchildren.addAll(getAllChildViews(vg.getChildAt(i)));
			}
		}
		return allchildren;
	}

	static Context getAppContext() {
		// Depends on ProtocolStore holding the main tabs activity; until it is set, this and
		// everything built on it throw NullPointerException.
		return ProtocolStore.getInstance().tabsActivity.getApplicationContext();
	}

	static Resources getAppResources() {
		return getAppContext().getResources();
	}

	static TabsFragmentActivity getMainActivity() {
		return ProtocolStore.getInstance().tabsActivity;
	}

	/**
	 * Unlike getMainActivity, this is whatever activity was last passed to setCurrentActivity and
	 * may be null.
	 */
	static Activity getCurrentActivity() {
		return ProtocolStore.getInstance().activity;
	}

	public static void writeLog(String priority, String tag, String message) {
		switch(priority) {
			case "d":
			case "i":
			case "e":
			case "w":
		}
	}

	// Globals.
	static boolean isEnterprise() {
		// A non-zero enterprise integer resource means the build is an enterprise build.
		return getAppContext().getResources().getInteger(R.integer.enterprise) != 0;
	}

	static boolean hasTargetIdentifier() {
		// Uses the -1 sentinel stored by getTargetIdentifier when the "target" resource is absent.
		return getTargetIdentifier() != -1;
	}

	static boolean isAgency() {
		return getAppContext().getResources().getInteger(R.integer.agency) != 0;
	}

	static int getOriginalDebugMode() {
		return getAppContext().getResources().getInteger(R.integer.originalDebugMode);
	}

	static void setDebugMode(int mode) {
		debugMode = mode;
	}

	static int getDebugMode() {
		return debugMode;
	}

	/** The launch code that the Intent which started the main activity carries as "launchCode"; 0 when none. */
	static int getLaunchCode() {
		return getMainActivity().getIntent().getIntExtra("launchCode", 0);
	}

	static int getScreenMinDimension() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Real metrics give the full display size including system bars, so the same values come
		// back in either orientation apart from the min/max swap.
		getMainActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
		return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	static int getScreenMaxDimension() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getMainActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
		return Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	static boolean isLargeScreen() {
		// Masks out the size bits of screenLayout, so both large and xlarge layouts count as
		// large.
		return (getMainActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	static boolean isDebugDebugMode() {
		return debugMode == Util.getDebugModeDebug();
	}
	static boolean isDebugEnabled() {
		// Beta and debug modes both enable debug logging and debug dialogs; only debug mode
		// satisfies isDebugDebugMode.
		return debugMode == Util.getDebugModeBeta() || debugMode == Util.getDebugModeDebug();
	}

	static int getTargetIdentifier() {
		if (targetIdentifier == null) {
			// getIdentifier returns 0 when the app has no "target" integer resource, and then -1
			// is cached so the lookup runs only once.
			int identifier = getAppResources().getIdentifier("target", "integer", getAppContext().getPackageName());
			if (identifier == 0) {
				targetIdentifier = -1;
			} else {
				targetIdentifier = getAppResources().getInteger(identifier);
			}
		}
		return targetIdentifier;
	}

	static int getDebugModeNone() {
		return getAppContext().getResources().getInteger(R.integer.debugModeNone);
	}
	static int getDebugModeBeta() {
		return getAppContext().getResources().getInteger(R.integer.debugModeBeta);
	}
	static int getDebugModeDebug() { return getAppContext().getResources().getInteger(R.integer.debugModeDebug); }

	static String getCurrentDate() {
		// Formats today's date as year-month-day, such as 2000-01-31, using the device's default
		// time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date activeTime = new Date();
		return dateFormat.format(activeTime);
	}

	static StorageLocation chooseStorageLocation(long dataSize) {
		// Sizes are logged in whole megabytes, using integer division by 1024 twice.
		Util.logDebug("dataSize: " + dataSize/1024/1024 + "MB\nInternal storage available: " + getFreeInternalSpace()/1024/1024 + "MB\n");
		// Internal storage is chosen only when free space strictly exceeds the data size; for 50
		// MB of data with 49 MB free the result is None and nothing is stored.
		if (getFreeInternalSpace() > dataSize) return StorageLocation.Internal;
		return StorageLocation.None;
	}

	static String getCopyrightLocation() {
		return getAppResources().getText(R.string.copyrightLocation).toString();
	}

	static String getTosLocation() {
		return getAppResources().getText(R.string.tosLocation).toString();
	}

	static void showToast(String toast, int length) {
		// Toasts use the application context, so they can be shown without a current activity.
		Toast t = Toast.makeText(getAppContext(), toast, length);
		t.show();
	}

	/** Parses "key:value" category strings into pairs. */
	static ArrayList<Pair<String, String>> parseCategories(PropertyListHandler handler) {
		ArrayList<Pair<String, String>> newCategories = new ArrayList<Pair<String, String>>();

		HashMap<String, ArrayList<String>> handlerRoot = (HashMap<String, ArrayList<String>>) handler.root;

		if (handlerRoot == null) {
			logDebug("Null root for handler.");
			return null;
		}
		// The root must map "categories" to a list of strings.
		ArrayList<String> rootCategories = handlerRoot.get("categories");
		for (String category : rootCategories) {
			// Each entry is split at its first ':' into key and value, so "a:b:c" gives ("a",
			// "b:c"); the code expects every entry to contain a colon.
			int separatorIndex = category.indexOf(':');
			newCategories.add(new Pair<String, String>(category.substring(0, separatorIndex), category.substring(separatorIndex + 1)));
		}
		return newCategories;
	}

	static ProtocolSet findProtocolById(int protocolId) {
		return findProtocolInList(protocolId, ProtocolStore.getInstance().getProtocolSets());
	}

	static ProtocolSet findProtocolInList(int protocolId, ArrayList<ProtocolSet> protocolSets) {
		// Fast path for IDs that match list positions, which parseProtocols produces by default:
		// ID 2 in a list of five is checked at index 2 first.
		if (protocolSets.size() > protocolId && protocolSets.get(protocolId).protocolId == protocolId) {
			return protocolSets.get(protocolId);
		}
		// Search through sets until the specified protocol ID is found.
		for (int i = protocolSets.size() - 1; i >= 0; i--) {
			if (protocolSets.get(i).protocolId == protocolId) {
				return protocolSets.get(i);
			}
		}
		return null;
	}

	static HashMap<String, CachedFile> buildFileMap(HashMap<String, HashMap<String, Object>> data) {
		if (data == null) return null;
		// Each CachedFile receives its own key as well as its property map, and the map stays
		// keyed by the same string.
		HashMap<String, CachedFile> map = new HashMap<String, CachedFile>();
		for (String key : data.keySet()) {
			CachedFile newValue = new CachedFile(key, data.get(key));
			map.put(key, newValue);
		}
		return map;
	}

	static HashMap<Integer, ContentGroup> buildGroupMap(HashMap<String, HashMap<String, Object>> data) {
		if (data == null) return null;
		HashMap<Integer, ContentGroup> map = new HashMap<Integer, ContentGroup>();
		for (String key : data.keySet()) {
			ContentGroup newValue = new ContentGroup(data.get(key));
			// Keys must be decimal integer strings; Integer.valueOf throws NumberFormatException
			// for any other key.
			map.put(Integer.valueOf(key), newValue);
		}
		return map;
	}

	static HashMap<Integer, Protocol> buildProtocolMap(HashMap<String, HashMap<String, Object>> data) {
		if (data == null) return null;
		// Builds a Protocol from each table-of-contents entry, keyed by its UID.
		HashMap<Integer, Protocol> map = new HashMap<Integer, Protocol>();
		for (String key : data.keySet()) {
			Protocol newValue = new Protocol(data.get(key));
			map.put(Integer.valueOf(key), newValue);
		}
		return map;
	}

	/** Loads a drawable from the active protocol's data path, scaled down to a maximum height. */
	static Drawable loadScaledDrawable(String name, int maxHeight) {
		// The name is appended directly to the active protocol's data path, so that path is
		// expected to end with a separator; a missing file makes createFromPath return null.
		Drawable out = Drawable.createFromPath(Util.getStorageFile(Util.requireActiveProtocol().getDataPath() + name, Util.requireActiveProtocol().storageLocation).getAbsolutePath());
		if (out == null) return null;
		out.setBounds(0, 0, out.getIntrinsicWidth(), out.getIntrinsicHeight());
		// Scale down.
		if (out.getIntrinsicHeight() > maxHeight) {
			// Only scales down, keeping the aspect ratio: with maxHeight 100, a 400 x 300 image
			// gets factor 100/300 and bounds 133 x 100.
			float scaleFactor = (float) maxHeight / out.getIntrinsicHeight();
			out.setBounds(0, 0, (int) (out.getIntrinsicWidth() * scaleFactor), (int) (out.getIntrinsicHeight() * scaleFactor));
		}
		return out;
	}

	static String md5Hash(String message) {
		MessageDigest md;
		try {
			md = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			reportException(e);
			// When MD5 is unavailable, the failure is reported and an empty string is returned.
			return "";
		}
		// The message is turned into bytes with the platform default charset.
		byte[] array = md.digest(message.getBytes());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; ++i) {
			// OR-ing 0x100 forces three hex digits so substring(1, 3) always yields two: byte 0x0A
			// becomes "10a" and then "0a", keeping the leading zero.
			sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
		}
		return sb.toString();
	}

	static String getAppFriendlyName() {
		// The name used at the top of buildDebugInfo's email text.
		return getAppResources().getText(R.string.appFriendlyName).toString();
	}
}
