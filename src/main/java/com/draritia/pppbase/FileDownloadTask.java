package com.draritia.pppbase;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Downloads files and provides notifications of progress for each file downloaded.
 *
 */

public class FileDownloadTask extends AsyncTask<DownloadManager.DownloadTask, Integer, ByteArrayOutputStream> {

	private ProgressCallback callback;
	private Util.StorageLocation storage;
	private ProtocolSet priorSet;
	private boolean failed;

	FileDownloadTask(ProgressCallback callback, Util.StorageLocation storage, ProtocolSet priorSet) {
		super();
		this.callback = callback;
		this.storage = storage;
		this.priorSet = priorSet;
	}

	// This method performs the actual file download.
	private boolean downloadFile(DownloadManager.DownloadTask downloadTask, ByteArrayOutputStream outputStream, int progress, boolean totalLengthUnknown) {

		// Save the URL we want to download.
		URL url = downloadTask.url;

		// These values are set by the exception handlers below.
		String errorMessage;
		boolean retryRequested;
		int errorTitle;

		// This is our placeholder for holding an HttpURLConnection that we can access at exit and disconnect.
		HttpURLConnection urlConnection = null;

		// Try up to 2 times. A bad md5 or an exception on the first attempt causes a second attempt.
		for (int retry=1; retry>=0; retry--) {
			FileOutputStream fileOutputStream = null;
			InputStream inputStream = null;
			try {
				Util.logDebug("Downloading " + url);

				// We'll need an MD5 instance to checksum the file as it comes in.
				MessageDigest md5Digest = MessageDigest.getInstance("MD5");

				// Get instance of HttpURLConnection for reading URL.
				urlConnection = (HttpURLConnection) url.openConnection();

				// Set a connect timeout of 15 seconds and a read timeout of 60 seconds.
				HttpURLConnection.setFollowRedirects(true);
				urlConnection.setConnectTimeout(15 * 1000);
				urlConnection.setReadTimeout(60 * 1000);
				urlConnection.setRequestMethod("GET");

				// Set the authorization token header.
				String token = UserAccount.getPassword();
				if (token != null) {
					urlConnection.setRequestProperty("X-Auth-Token", "Token " + token);
					Util.logDebug("Found token, setting in headers.");
				}

				// Perform connection.
				urlConnection.connect();

				// Get size of the file so we can work out the percentage downloaded.
				if (totalLengthUnknown) {
					// Only fetched when the per-task sizes were unknown, so the callback gets the
					// server's length instead; this may be -1 when the server sends no length.
					int fileLength = urlConnection.getContentLength();
					callback.onCode(fileLength);
				}

				// Open the output file or null if we're not writing to a file.
				fileOutputStream = Util.openOutputFile(downloadTask.directory + downloadTask.fileName, storage);
				// Fails only when neither a file nor a memory buffer is available to receive the
				// bytes.
				if (fileOutputStream == null && outputStream == null) { // This would be a programming error, not user/network error.
					callback.onTitle("Unable to open output file stream for file " + downloadTask.directory + downloadTask.fileName + " in storage location " + storage);
					return false;
				}
				// Each attempt fills the memory buffer afresh.
				if (fileOutputStream == null) outputStream.reset();

				// Download the file.
				inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
				byte data[] = new byte[1024];
				int count;
				// Progress starts from bytes already counted for earlier files, so published
				// values keep climbing across the whole batch.
				int total = progress;

				// Start the download and update the download progress.
				while ((count = inputStream.read(data)) != -1) {
					// If download has been cancelled, stop.
					if (isCancelled()) {
						Util.logDebug("Cancelled.");
						// Setting failed makes doInBackground stop the whole batch, not just this
						// file.
						failed = true;
						return false;
					}
					// Update total bytes read.
					total += count;
					// Write data to file.
					if (fileOutputStream != null) {
						fileOutputStream.write(data, 0, count);
					} else {
						outputStream.write(data, 0, count);
					}
					// Add data read to MD5.
					md5Digest.update(data, 0, count);
					// Update the user interface with the bytes downloaded.
					publishProgress(total);
				}

				// Close output file.
				if (fileOutputStream != null) { fileOutputStream.flush(); fileOutputStream.close(); }
				// Close input stream.
				inputStream.close();

				// The digest is formatted as 32 upper-case hex digits with leading zeros kept, so
				// a hash starting with 0x00 still compares correctly; the expected md5 is matched
				// ignoring case.
				String md5Hex = String.format("%032X", new BigInteger(1, md5Digest.digest()));

				// Compare MD5.
				if (downloadTask.hash != null && !md5Hex.equalsIgnoreCase(downloadTask.hash)) {
					// md5 did not match
					if (retry > 0) {
						Util.logDebug("Retry due to bad md5 for filename " + downloadTask.fileName + ": " + md5Hex + " received, expecting " + downloadTask.hash);
						// Goes round once more without the five-second pause used for exceptions.
						continue;
					} else {
						if (Util.isDebugDebugMode()) {
							// In debug mode only report the bad md5 details.
							callback.onMessage("Bad md5 for filename " + downloadTask.fileName + ": " + md5Hex + " received, expecting " + downloadTask.hash);
							// In debug mode the error is reported as a message and not as a state
							// change, so debug runs can carry on past it.
							return false;
						}
						callback.onStateChanged(R.string.networkErrorSubject, Util.getFormattedString(R.string.transientNetworkError, "Details: Bad md5 for filename " + downloadTask.fileName), false, true);
						return false;
					}
				} else {
					// md5 matched and everything is good
					return true;
				}
			} catch (UnknownHostException e) {
				errorTitle = R.string.connectionErrorSubject;
				errorMessage = Util.getFormattedString(R.string.connectionErrorUnableToResolveHostMessage);
				retryRequested = true;
			} catch (ConnectException e) {
				errorTitle = R.string.connectionErrorSubject;
				errorMessage = Util.getFormattedString(R.string.connectionErrorUnknownMessage, "Exception: " + e.getMessage());
				retryRequested = true;
			} catch (SocketTimeoutException e) {
				errorTitle = R.string.connectionErrorSubject;
				errorMessage = Util.getFormattedString(R.string.connectionErrorTimedOutMessage);
				// Timeouts, missing files and full storage are reported without offering a retry
				// to the user, though this loop still makes its second attempt.
				retryRequested = false;
			} catch (FileNotFoundException e) {
				errorTitle = R.string.timeoutErrorSubject;
				errorMessage = Util.getFormattedString(R.string.timeoutErrorMessage);
				retryRequested = false;
			} catch (IOException e) {
				String messageString;
				if (e.getMessage() != null) messageString = e.getMessage();
				else messageString = "";
				if (messageString.contains("Out of memory") || messageString.contains("No space left on device")) {
					errorTitle = R.string.outOfSpaceSubject;
					errorMessage = Util.getFormattedString(R.string.outOfSpaceMessage);
					retryRequested = false;
				} else {
					errorTitle = R.string.connectionErrorSubject;
					errorMessage = Util.getFormattedString(R.string.connectionErrorUnknownMessage, "IOException: " + e.getMessage());
					retryRequested = true;
				}
			} catch (Exception e) {
				String messageString;
				if (e.getMessage() != null) messageString = e.getMessage();
				else messageString = "";
				if (messageString.contains("No space left on device")) {
					errorTitle = R.string.outOfSpaceSubject;
					errorMessage = Util.getFormattedString(R.string.outOfSpaceMessage);
					retryRequested = false;
				} else {
					// Unexpected exceptions end this file at once with no second attempt and
					// without setting failed here.
					callback.onException(e);
					return false;
				}
			} finally {
				IOUtils.closeQuietly(fileOutputStream, inputStream);
				// Disconnect from URL.
				if (urlConnection != null) { urlConnection.disconnect(); }
			}
			// If we got here an exception occurred: retry, or show the error once out of retries
			// so the user knows something not good is happening.
			if (retry > 0) {
				// Only reached on an exception path; a bad md5 continues before this point.
				Util.logDebug("Failed due to an exception: " + errorMessage + ". Will retry in 5 seconds...");
				SystemClock.sleep(5000);  //  milliseconds
			} else {
				Util.logDebug("Failed due to an exception: " + errorMessage + ". Out of retries.");
				callback.onStateChanged(errorTitle, errorMessage, false, retryRequested);
			}
		}
		// Don't hang. We're exiting now.
		failed = true;
		return false;
	}

	// The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
	@Override
	protected ByteArrayOutputStream doInBackground(DownloadManager.DownloadTask... downloadTasks) {
		// Without a connection nothing is tried and the task completes as failed.
		if (!(Util.isConnected())) {
			callback.onProgress(R.string.noNetworkConnectionSubject, R.string.noNetworkConnectionMessage, false, false);
			failed = true;
			return null;
		}

		String previousDataPath = null;
		if (priorSet != null) {
			previousDataPath = priorSet.getDataPath();
		}

		// Check the MD5 file hashes.
		List<DownloadManager.DownloadTask> downloadList = new ArrayList<>();
		for(DownloadManager.DownloadTask downloadTask : downloadTasks) {
			// Copy or skip is only considered when an existing protocol set gives a data path to
			// compare against.
			if (previousDataPath != null) {
				if (isCancelled()) {
					failed = true;
					return null;
				}

				if (downloadTask.item != null &&
						downloadTask.item.hash != null &&
						downloadTask.item.hash.equalsIgnoreCase(downloadTask.hash)) {
					// If these two are the same the files already exist.
					if (previousDataPath.equals(downloadTask.directory) &&	priorSet.storageLocation == storage) {
						// Skip this one because the file is already in place.
						Util.logDebug("Skipping copy due to same location: " + downloadTask.fileName);
						continue;
					}
					Util.logDebug("Copying: " + downloadTask.fileName);
					// Copy the file instead of downloading it.
					try {
						// A failed copy falls through to add the task to the download list.
						FileUtils.copyFileToDirectory(Util.getStorageFile(previousDataPath+downloadTask.fileName, priorSet.storageLocation), Util.getStorageFile(downloadTask.directory, storage));
						continue;
					} catch (IOException e) {
						// The copy failed, so download the file instead.
						Util.logDebug("Missing file for copy, downloading instead: " + downloadTask.fileName);
					}
				}
			}
			downloadList.add(downloadTask);
		}

		DownloadManager.DownloadTask[] toDownloadTasks = downloadList.toArray(new DownloadManager.DownloadTask[0]);

		// How many files do we need to process.
		int count = toDownloadTasks.length;

		// Calculate the total file length.
		int totalLength = 0;
		for(DownloadManager.DownloadTask downloadTask : toDownloadTasks) {
			// One unknown size zeroes the total, so downloadFile reports each file's own content
			// length instead.
			if (downloadTask.size == 0) {
				// If we don't know the length of one of the files, set it to zero and don't report progress.
				totalLength = 0;
				break;
			}
			totalLength += downloadTask.size;
		}

		// Pass the content length to the callback so it can display progress of the actual download.
		if (totalLength > 0) { callback.onCode(totalLength); }

		int totalRead = 0;
		ByteArrayOutputStream output = null;
		boolean downloadFailed = false;
		for (int i = 0; i < count; i++) {
			// Give the publishProgress function our new progress values.
			publishProgress(totalRead, i, count);

			// A task without a filename is written into a memory buffer that becomes the task's
			// result.
			if (toDownloadTasks[i].fileName == null) {
				callback.onMessage("null filename for DownloadFilesTask");
				if (count > 1) { callback.onTitle("Expecting buffered output with more than one file."); }
				// Download into a memory buffer instead of a file.
				output = new ByteArrayOutputStream(50);
			}
			// Once one file fails, downloadFailed stays true for the rest of the batch even if later
			// files succeed.
			if (downloadFile(toDownloadTasks[i],output,totalRead, totalLength == 0) && downloadFailed == false) {
				downloadFailed = false;
			} else {
				downloadFailed = true;
			}
			// Is debug debug mode on?
			if (downloadFailed && !Util.isDebugDebugMode()) {
				failed = true;
			}
			// Did the download get cancelled or fail in some way?  If successful, it will be false.
			if (failed) {
				return null;
			}
			// Increment the total number of bytes read.
			totalRead += toDownloadTasks[i].size;
		}
		// Did a download fail?
		if (downloadFailed) {
			failed = true;
			return null;
		}
		return output; // null for most, only returns a non-null value when streaming buffer (output) was used in downloadFile.
	}

	// The system calls this to perform work in the UI thread and delivers the result from doInBackground()
	@Override
	protected void onPostExecute(ByteArrayOutputStream output) {
		Util.logDebug("Failed = " + failed);
		// onComplete is called on failure; onData gets the buffer on success, which is null unless
		// a memory buffer was used.
		if (failed) {
			callback.onComplete();
		} else {
			callback.onData(output);
		}
	}

	// Forwards the progress values to the callback.
	@Override
	protected void onProgressUpdate(Integer... values) {
		callback.onValues(values);
	}

	@Override
	protected void onCancelled() {
		Util.logCaller();
	}

}
