package com.draritia.pppbase;

import android.os.Build;
import android.widget.Toast;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;
import com.draritia.pppbase.Util.StorageLocation;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * Represents a public safety agency's entire set of protocols.
 */
public class ProtocolSet implements Comparable<ProtocolSet>, ValueSupplier {

	enum PubLevel {
		Published(1),
		QA(2),
		Retired(3),
		Edit(4),
		Deleted(5),
		Importing(6);

		public int getValue() { return _value; }
		private final int _value;

		PubLevel(int value) {
			_value = value;
		}
	}

	/// The manifest of data contained in this protocol set
	public AppManifest protocolData;

	/// Whether this protocol set has been saved to disk
	boolean downloaded;

	/// Whether this protocol set's table of contents has been saved to disk
	boolean downloadedToc;

	/// Whether an update is available for this protocol
	boolean updateAvailable;

	/// The name of the agency this protocol covers
	String display;

	/// The name of the subdirectory where the protocol's data is contained
	private final String directory;

	/// The date of the protocol version whose receipt the user acknowledged; null until the user acknowledges receipt.
	String receiptAcknowledgedDate;

	/// The protocol's effective date
	private final String effectiveDate;

	/// The protocol's release date
	String date;

	/// The protocol's ID
	int protocolId;

	/// The ID of the server's primary key for this protocol
	int primaryKey;

	/// The sum of the file sizes referenced in the protocol's table of contents, used for estimating the protocol's total
	/// size on the device
	int totalSize;

	/// The location where this protocol's data is stored
	StorageLocation storageLocation = StorageLocation.None;

	/// The category of protocol
	String category;

	/// The county the protocol covers
	private String county;

	/// Provides any additional information, such as "new" or "updated"
	String updateInformation;

	/// Whether this protocol is only viewable by agencies
	private boolean agency;

	/// Whether this protocol has been superseded by a newer release
	boolean outdated;

	/// Whether this protocol is no longer downloadable
	boolean discontinued;

	/// Whether this protocol is only downloadable from the enterprise server
	private boolean enterprise;

	/// Whether this protocol is hidden unless running in a custom app or in debug mode
	private boolean invisible;

	/// The custom app bundle ID for which this protocol is intended
	private String customBundleID;

	///	The reason this protocol is marked unavailable.
	String offlineReason;

	///	Indicates if the downloaded protocol contains restricted data.
	boolean hasRestrictedData;

	///	Indicates if the downloaded protocol contains restricted data and thus has restricted MD5 for the data store
	boolean hasRestrictedMD5;

	///	Indicates that data was stripped from the downloaded protocol
	boolean dataStripped;

	///	Persisted list of messages the user chose to ignore
	private ArrayList<String> ignoredMessages;

	///	Not persisted; ensures previously-shown messages are not shown again during the same run
	private final ArrayList<String> shownMessages;

	/// Whether this protocol is marked unavailable.
	private boolean offline;

	/// The protocol's major version number
	String majorVersion;

	/// The protocol's minor version number
	String minorVersion;

	/// The protocol's revision version number
	String revisionVersion;

	/// The latest acknowledgment set this protocol corresponds to
	int acknowledgmentSetID;

	/// The publication state for this protocol (Published, QA, Retired, Edit, Deleted, or Importing)
	int pubLevel;

	private final static String TOC_DATA_FILE = "toc.xml";
	private final static String TOC_DATA_FILE_OLD = "toc.dat";
	final static String EXTRACTED_TEXT_FILE = "extracted_text.dat";
	final static String CUSTOM_DATA_FILE = "custom.dat";


	/**
	 * Creates a ProtocolSet from the passed data.
	 * @param data containing the data to set the ProtocolSet's properties to
	 */
	ProtocolSet(HashMap<String, Object> data) {
		// populate basic fields
		protocolId = (int)data.get("ID");
		// Set before loadFields so a fresh instance never reports loaded; the manifest is read
		// lazily by load().
		loaded = false;

		// retrieve date and directory info from nested structure
		ArrayList<HashMap<String, String>> dates = (ArrayList<HashMap<String, String>>)data.get("date");
		// Only the first entry of the nested "date" list is read; an empty list throws here, and a
		// missing "date" key throws a NullPointerException.
		date = dates.get(0).get("date");
		effectiveDate = dates.get(0).get("effectiveDate");
		directory = dates.get(0).get("directory");

		// retrieve various configuration settings
		downloaded = Util.getBooleanOption(data, "downloaded");
		downloadedToc = Util.getBooleanOption(data, "downloadedToc");
		updateAvailable = Util.getBooleanOption(data, "updateAvailable");
		receiptAcknowledgedDate = (String)data.get("receiptAcknowledgedDate");
		hasRestrictedData = Util.getBooleanOption(data, "hasRestrictedData");
		hasRestrictedMD5 = Util.getBooleanOption(data, "hasRestrictedMD5");
		primaryKey = Util.getIntValue(data, "pk");

		// retrieve storage location
		if (data.containsKey("storageLocation")) {
			// The stored ordinal indexes StorageLocation.values(), so reordering or inserting enum
			// constants changes which location older saved state maps to. getPlistValue writes the same
			// ordinal back.
			storageLocation = StorageLocation.values()[(Integer)data.get("storageLocation")];
		}

		dataStripped = Util.getBooleanOption(data, "isDataStripped");

		// retrieve list of ignored messages
		ignoredMessages = (ArrayList<String>)data.get("ignoredMessages");
		// Older saved state may lack the key; an empty list keeps hasMessage and
		// updateMessageState from dereferencing null.
		if (ignoredMessages == null) {
			ignoredMessages = new ArrayList<>();
		}

		shownMessages = new ArrayList<>();

		// Runs last so that fields shared with copyFrom are filled by the same rules, including
		// the display fallback and the enterprise/agency exclusivity fix-ups.
		loadFields(data);
	}


	/// Indicates whether this protocol's data is loaded into memory
	boolean loaded;


	/**
	 * Loads the protocol data from disk into memory.
	 * @param recovery a value indicating whether the temporary folder should be read instead of the permanent data
	 * @return true if the protocol was successfully loaded; otherwise, false
	 */
	private boolean load(boolean recovery) {
		// return immediately if already loaded
		if (loaded) {
			// The early return makes repeated calls cheap, and it also skips the version and
			// storage checks once a load has passed them.
			return true;
		}

		// ensure protocol has been downloaded
		if (!downloadedToc) {
			// A missing table of contents means the set cannot be read from any location, so the
			// load stops before touching storage.
			Util.logError("Protocol is corrupted. Please delete it and downloaded again.\nERROR: downloadToc is false.");
			return false;
		}

		// do not load data if storage location is unavailable
		if (((storageLocation == StorageLocation.LegacyExternal) || (storageLocation == StorageLocation.External)) && !Util.externalStorageReady) {
			Util.showToast("External storage is unavailable.", Toast.LENGTH_LONG);
			return false;
        }

        // in non-debug mode, catch any exceptions here and report them
        if (Util.getDebugMode() == Util.getDebugModeDebug()) {
        	// In debug mode exceptions propagate so they surface at the point of failure; other
        	// modes report them and treat the set as not loaded.
        	loaded = readTableOfContents(recovery);
		} else {
			try {
				loaded = readTableOfContents(recovery);	// load this protocol's table of contents
			} catch (Exception ex) {
				Util.reportException(ex);	// report any exceptions encountered
				return false;
			}
		}

		// ensure the load was successful
		if (!loaded) {
			return false;
		}

		// abort if the move failed so the protocol can be reloaded correctly
		if (!moveFromLegacyExternal()) {
			// moveFromLegacyExternal has already deleted the data on failure. Unloading clears
			// protocolData so a later ensureLoaded starts over.
			Util.reportWithResource(R.string.storageLocationSubject, R.string.storageLocationMoveFailed, protocolId, false, false, false, false);
			unload();
			return false;
		}

		// verify app suffices, and warn user if not
		ProtocolStore protocolStore = ProtocolStore.getInstance();
		// The manifest declares the minimum app build it needs. A too-old app must not display it,
		// so it is unloaded after the update prompt.
		if (protocolStore.appVersionCode < protocolData.versionCode) {
			if (Util.hasTargetIdentifier()) {
				Util.showUpdateDialog(
						R.string.appUpdateRequiredSubject, Util.getFormattedString(R.string.appUpdateRequiredGlobalMessage, Util.getAppFriendlyName()),
						"https://appvendor.example/customAppDownload.php?platform=android&bundleID=" + Util.getAppSuffix());
			} else {
				Util.showUpdateDialog(
						R.string.appUpdateRequiredSubject, Util.getFormattedString(R.string.appUpdateRequiredMessage, county, Util.getAppFriendlyName()),
						"https://appvendor.example/customAppDownload.php?platform=android&bundleID=" + Util.getAppSuffix());
			}
			unload();
			return false;
		}

		// verify the operating system is new enough, and warn user if not
		if (Build.VERSION.SDK_INT < protocolData.osVersion) {
			Util.queueDialogMessage(
				R.string.androidUpdateRequiredSubject, Util.getFormattedString(R.string.androidUpdateRequiredMessage, county, protocolData.osVersion),
				protocolId, false, false, false, false);
			unload();
			return false;
		}

		return true;
	}


	/**
	 * Loads the ProtocolSet's table of contents from disk.
	 * @return true if the read operation was successful; otherwise, false
	 */
	private boolean readTableOfContents(boolean recovery) {
		// read string representation of table of contents data
		HashMap<String, Object> dataInFile;
		String protocolPath = recovery ? getTmpPath() : getDataPath();

		FileInputStream file;
		if (storageLocation != StorageLocation.None) {
			// The serialized .dat table of contents is tried first; when it is absent, the XML
			// file is read instead.
			file = Util.openStoredFile(protocolPath + TOC_DATA_FILE_OLD, storageLocation);
		} else {
			file = null;
		}
		if (file != null) {
			try (file) {
				// deserialize into dictionary via readObject
				ObjectInputStream reader = new ObjectInputStream(file);
				//noinspection unchecked
				dataInFile = (HashMap<String, Object>)reader.readObject();
				// Parsing still continues with the deserialized map after this log line, so this
				// branch produces a loaded set.
				Util.logError("dataInFile exists, but code to read it in is untested");
			} catch (Exception e) {
				Util.logError("Error processing serialized data for protocol " + display + ". Please delete it and download again.");
				return false;
			}
		} else {
			// check old locations
			StorageLocation dataLocation = (storageLocation == StorageLocation.LegacyExternal) ? storageLocation : StorageLocation.Internal;

			// check XML format
			PropertyListHandler tocDataFileListHandler = new PropertyListHandler(null);
			File tocFile = Util.getStorageFile(protocolPath + TOC_DATA_FILE, dataLocation);
			if (tocDataFileListHandler.readFile(tocFile)) {
				//noinspection unchecked
				dataInFile = (HashMap<String, Object>)tocDataFileListHandler.root;
			} else {
				Util.reportError("Error processing table of contents for protocol " + display + ". Please delete it and download again.", protocolId);
				return false;
			}
		}

		// if the table of contents reports errors, abort
		if (dataInFile.get("errors") != null) {
			ArrayList<String> errors = (ArrayList<String>)dataInFile.get("errors");
			// A single error is shown as-is; several errors are shown in list form, e.g. "[a, b]".
			String errorMessage = (errors.size() == 1) ? errors.get(0) : errors.toString();
			Util.queueDialogMessage(R.string.protocolErrorSubject, errorMessage + "\nProtocol: " + display + "\n", null, true, false, false, false);
			if (dataInFile.get("debug") != null) {
				Util.logDebugError(dataInFile.get("debug").toString() + "\nProtocol: " + display + "\n");
			}
			return false;
		}
		if (dataInFile.get("debug") != null) {
			Util.logDebugError(dataInFile.get("debug").toString() + "\nProtocol: " + display + "\n");
		}

		// A missing dataVersion is treated as 0, which means the data predates versioning and is
		// rejected as too old.
		int dataVersion = (dataInFile.get("dataVersion") != null) ? (int)dataInFile.get("dataVersion") : 0;
		if (dataVersion == 0) {
			Util.reportWithResource(R.string.protocolTooOldSubject, R.string.protocolTooOldMessage, protocolId, false, false, false, false);
			return false;
		}

		// retrieve remaining data in dataInFile
		protocolData = new AppManifest(dataInFile);

		// These flags are only ever set to true here, never cleared; deleteData is what resets
		// them.
		for (Protocol entry : protocolData.protocols.values()) {
			if (entry.restricted) {
				hasRestrictedData = true;
			}
			if (entry.stripped) {
				dataStripped = true;
			}
		}
		for (ContentGroup entry : protocolData.groups.values()) {
			if (entry.restricted) {
				hasRestrictedData = true;
			}
			if (entry.stripped) {
				dataStripped = true;
			}
		}
		for (ProtocolEntry entry : protocolData.contacts) {
			if (entry.restricted) {
				hasRestrictedData = true;
			}
			if (entry.isStripped) {
				dataStripped = true;
			}
		}
		if (protocolData.restrictedMD5 != null) {
			hasRestrictedMD5 = true;
		}

		// The custom data file always lives in internal storage under the protocolId, regardless
		// of where the protocol data is stored.
		dataStore = new SearchIndex(Util.getStorageFile(getCustomDataPath(), StorageLocation.Internal), protocolData);

		return true;
	}


	/**
	 * Checks for legacy data storage on external storage and attempts to move it
	 * @return true if the data either was not legacy or was successfully moved; otherwise, false
     */
	private boolean moveFromLegacyExternal() {
		// Only LegacyExternal sets are migrated; every other location counts as success.
		if (storageLocation != StorageLocation.LegacyExternal) {
			return true;
        }

		// save existing managed data to migrate to new file
		dataStore = new SearchIndex(Util.getStorageFile(getCustomDataPath(), StorageLocation.LegacyExternal), protocolData);
		updateDataStore();

		// determine which location has the necessary space
		File dataDirectory = Util.getStorageFile(getDataPath(), StorageLocation.LegacyExternal);
		if (!dataDirectory.exists()) {
			// delete data, as it appears to be corrupted and is unrecoverable in any case
			deleteData(false, true);
			return false;
		}
		// The target is chosen by the full size of the existing directory, so the copy fits in the
		// chosen location.
		StorageLocation dataLocation = Util.chooseStorageLocation(FileUtils.sizeOfDirectory(dataDirectory));
		if (dataLocation == StorageLocation.None) {
			// not enough space in any valid location
			deleteData(false, true);
			return false;
		}

		// copy data to the new location
		try {
			FileUtils.copyDirectory(
					Util.getStorageFile(getDataPath(), storageLocation), Util.getStorageFile(getDataPath(), dataLocation));
		} catch (Exception e) {
			// tidy up storage, so no bad data is left hanging
			Util.deleteStoredFile(getDataPath(), dataLocation, true);
			deleteData(false, true);
			return false;
		}

		// update storage location
		storageLocation = dataLocation;

		// save state
		ProtocolStore.getInstance().saveState();
		return true;
	}


	/**
	 * Saves the extracted text to a .dat file.
   */
	private void saveExtractedText(AppManifest manifest) {
		// serialize and write to file
		File serializedFile = Util.getStorageFile(getDataPath() + EXTRACTED_TEXT_FILE, storageLocation);
		try {
			HashMap<String, String> extractedText = new HashMap<>();
			for (Protocol entry : manifest.protocols.values()) {
				extractedText.put(String.valueOf(entry.uid), entry.text);
			}
			FileOutputStream writer = Util.createOutputStream(serializedFile);
			try (writer) {
				ObjectOutputStream out = new ObjectOutputStream(writer);
				out.writeObject(extractedText);
				out.close();
			}
		} catch (OutOfMemoryError err) {
			Util.showToast("Ran out of space attempting to save extracted text data. Search will not work. Please free up more space.", Toast.LENGTH_LONG);
		} catch (Exception err) {
			// log error, but continue
			Util.logError("Unable to save extracted text: " + err.getMessage());
		}
		// This is logged even when the save failed.
		Util.logDebug("Saved extracted text.");
	}


	/**
	 * Extracts the text from all PDF files in the protocol.
	 */
	private void extractText() {
		// This runs on a background executor. Lowering its priority keeps the UI responsive during
		// a long extraction.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);	// set thread priority to lowest to avert concurrency resource starvation on the UI thread
		Util.logDebug("Initiating text extraction.");

		// return immediately if the protocol has been unloaded
		AppManifest manifest = protocolData;
		if (manifest == null) {
			Util.logDebug("Terminating text extraction due to unloading.");
			return;
		}

		// extract text for each entry
		StringBuilder iTextExceptions = new StringBuilder();
		for (Protocol entry : manifest.protocols.values()) {
			// yield for each PDF to let other threads run
			Thread.yield();

			// wrap in synchronized block to prevent access at the same time a protocol is deleted
			PdfReader pdfReader;
			// This locks the same monitor as deleteData, so a PDF is never opened while its files
			// are being deleted.
			synchronized(this) {
				// break out if protocol was deleted
				if (!downloaded) {
					Util.logDebug("Terminating text extraction due to deletion.");
					return;
				}

				// open PDF at current index
				File pdf = Util.getStorageFile(getDataPath() + entry.fileName, storageLocation);
				try {
					pdfReader = new PdfReader(pdf.getAbsolutePath());
				} catch (Exception e) {
					Util.logDebugError(e.getMessage());
					Util.queueDialogMessage(
						R.string.textExtractionSubject, Util.getFormattedString(R.string.textExtraction, entry.title, entry.fileName), protocolId, true, false, true, false);
					// failing here means that the remainder of the PDFs are likely to fail
					// as well, so break out and abort
					return;
				}
			}

			// create a new, local parser for the current PDF document
			PdfReaderContentParser pdfParser = new PdfReaderContentParser(pdfReader);

			// append text for each page to summary
			StringBuilder summary = new StringBuilder();
			// iText page numbers are 1-based, so the loop runs from 1 through getNumberOfPages
			// inclusive.
			for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
				// enclose in try-catch to report any iText exceptions or PDF errors
				try {
					// replace any runs of whitespace with a single space
					String pageText = pdfParser.processContent(i, new SimpleTextExtractionStrategy()).getResultantText().toLowerCase().replaceAll("\\s{2,}", " ");
					summary.append(pageText);
				} catch (ExceptionConverter err) {
					// log iText exceptions and continue with the remaining pages
					Util.logDebug("iText exception caught: " + err.getMessage());

					// log protocol where error occurred, then continue
					Util.logDebug("PDF is " + entry.title + " (UID " + entry.uid + ")");
					// A failing page is skipped and its entry title is recorded. Entries with bad
					// pages still keep the text of their good pages.
					iTextExceptions.append(entry.title).append("; ");

				} catch (Exception err) {
					// if the protocol was deleted during extraction, terminate quietly; otherwise report the exception
					if (!downloaded) {
						Util.logDebug("Terminating text extraction due to deletion.");
					} else {
						Util.reportException(err);
					}
					// Any other failure abandons the whole extraction, and nothing is saved.
					pdfReader.close();
					return;
				}
			}

			// store page data in memory
			pdfReader.close();
			entry.text = summary.toString();
		}

		String exceptions = iTextExceptions.toString();
		if (!exceptions.isEmpty() && Util.isDebugDebugMode()) {
			Util.logDebugError("iTextExceptions detected in protocol " + exceptions + ".");
		}

		// Extraction is persisted so later loads read the file instead of parsing the PDFs again.
		saveExtractedText(manifest);
		Util.logDebug("Completed search indexing.");
	}

	/**
	 * Adds the passed object to the dictionary with the passed key if the object is not null.
	 * @param dict containing the dictionary to insert into
	 * @param key the key to set in the dictionary
	 * @param value the object to insert into the dictionary
	 */
	private void putIfNotNull(HashMap<String, Object> dict, String key, Object value) {
		if (value != null) {
			dict.put(key, value);
		}
	}


	/**
	 * Retrieves the path to this protocolData's persistent customData file, which stores the protocol's custom data fields.
	 */
	private String getCustomDataPath() {
		// Passing a null Locale formats the number without localized digits. For example,
		// protocolId 42 gives "custom/000042/custom.dat".
		return String.format((Locale) null, "custom/%06d/" + CUSTOM_DATA_FILE, protocolId);
	}


	////////////////////////////////////////////////
	//	Utility methods
	////////////////////////////////////////////////

	private String getStoreUrl() {
		// note checks to ensure the user is able to use this protocol
		// (i.e., agency with agency, enterprise with enterprise, debug/nul with nul/debug, nul with non-custom only)
		boolean isEnterpriseOrAgencyProtocol = enterprise || agency;
		// This is the kind of app currently running, as opposed to the kind of protocol being
		// checked.
		boolean isEnterpriseOrAgencyBundle = Util.isAgency() || Util.isEnterprise();
		boolean mustHaveCustomBundle = !Util.hasTargetIdentifier() && !isEnterpriseOrAgencyBundle;
		// When any of these hold, the method returns null, which checkGooglePlay treats as usable
		// in this app, not as blocked.
		boolean protocolNotAccessible =
			(Util.hasTargetIdentifier() && customBundleID != null) ||	// source - custom; protocol - custom
			(isEnterpriseOrAgencyBundle && agency) ||	// source - enterprise/agency; protocol - agency
			(Util.isEnterprise() && isEnterpriseOrAgencyProtocol) ||	// source - enterprise; protocol - enterprise or agency
			(mustHaveCustomBundle && (customBundleID == null && !agency));	// source - nil/debug; protocol - nil
		if (protocolNotAccessible) {
			// if the protocol is not accessible, return null
			return null;
		}

		// Debug builds of the standard app also return null for standard protocols.
		boolean debugAppWithNonCustom = mustHaveCustomBundle && Util.isDebugDebugMode();	// source - nil/debug; protocol non-custom
		if (debugAppWithNonCustom) {
			return null;
		}

		// point to app store; custom bundles point to download page
		if (customBundleID != null) {
			// A custom bundle ID takes priority over the agency flag when choosing the download
			// target.
			return "https://appvendor.example/customAppDownload.php?platform=android&bundleID=" + customBundleID;
		} else if (agency) {
			return "https://play.google.com/store/apps/details?id=com.example.protocolviewer.agency";
		} else {
			return "https://play.google.com/store/apps/details?id=com.example.protocolviewer";
		}
	}

	private void loadFields(HashMap<String, Object> ps) {
		// populate initial information
		county = (String)ps.get("county");
		category = (String)ps.get("category");
		display = (String)ps.get("display");
		totalSize = Util.getIntValue(ps, "totalSize");

		agency = Util.getBooleanOption(ps, "agency");
		customBundleID = (String)ps.get("customBundleID");
		discontinued = Util.getBooleanOption(ps, "discontinued");
		enterprise = Util.getBooleanOption(ps, "enterprise");
		invisible = Util.getBooleanOption(ps, "invisible");
		outdated = Util.getBooleanOption(ps, "isOutdated");
		offline = Util.getBooleanOption(ps, "offline");

		offlineReason = (String)ps.get("offlineReason");
		updateInformation = (String)ps.get("updateInformation");
		acknowledgmentSetID = Util.getIntValue(ps, "acknowledgmentSetID");
		pubLevel = Util.getIntValue(ps, "pubLevel");

		// populate version numbers
		if (ps.containsKey("majorVersion")) {
			majorVersion = (String)ps.get("majorVersion");
		}
		if (ps.containsKey("minorVersion")) {
			minorVersion = (String)ps.get("minorVersion");
		}
		if (ps.containsKey("revisionVersion")) {
			revisionVersion = (String)ps.get("revisionVersion");
		}

		if (display == null) {
			// If no display name was supplied, one is composed, e.g. "King, EMS".
			display = county + ", " + category;
		}
		if (offlineReason == null) {
			offlineReason = Util.getFormattedString(R.string.protocolUnavailableDefaultReason);
		}
		// An empty bundle ID is normalized to null so that every later check only needs a null
		// test.
		if ((customBundleID != null) && (customBundleID.length() == 0)) {
			customBundleID = null;
		}
		// Custom and enterprise are mutually exclusive; the custom bundle wins.
		if ((customBundleID != null) && enterprise) {
			Util.logDebugError("Enterprise and customBundleID both set. Unsetting Enterprise option.");
			enterprise = false;
		}
		if (agency && enterprise) {
			// If both agency and enterprise are set, prefer the more restrictive enterprise option
			Util.logDebugError("Both agency and enterprise set. Keeping more restrictive enterprise option.");
			agency = false;
		}
	}

	/**
	 * Loads the string representation of this protocolData into memory.
	 * @return true if the protocolData is now loaded; otherwise, false
     */
	boolean ensureLoaded() {
		if (loaded) {
			return true;
		}
		// Extracted text is loaded only after a successful non-recovery load. reload() skips this
		// step.
		boolean hadLoaded = load(false);
		if (hadLoaded) {
			loadExtractedText();
		}
		return hadLoaded;
	}

	/**
	 * Reload the string representation of this protocolData into memory from temporary data.
	 * @return true if the protocolData is now loaded; otherwise, false
     */
	boolean reload() {
		return load(true);
	}

	/**
	 * Copies non-data fields from the passed protocol to this protocol, moving the data directory if its path changes.
	 * @param node is the protocolData whose fields we are copying to ourselves.
     */
	void copyFrom(ProtocolSet node) {
		// remember the current path, as it may change with the copied fields
		String currentPath = getDataPath();

		county = node.county;
		category = node.category;
		display = node.display;

		// if directories differ, migrate files
		if (!currentPath.equals(getDataPath())) {
			// A failed rename is only logged. The fields stay updated, so the data path then
			// points at a directory that may not exist.
			boolean wasDirectoryRenamed = Util.moveStoredFile(currentPath, storageLocation, getDataPath(), storageLocation);
			if (!wasDirectoryRenamed) {
				Util.logError("Failed to rename directory after path change. Please delete and re-download the protocol.");
			}
		}

		totalSize = node.totalSize;

		agency = node.agency;
		customBundleID = node.customBundleID;
		discontinued = node.discontinued;
		enterprise = node.enterprise;
		invisible = node.invisible;
		outdated = node.outdated;
		offline = node.offline;

		offlineReason = node.offlineReason;
		updateInformation = node.updateInformation;
		// Version and publication fields are copied only when both sides refer to the same
		// non-zero server record.
		if ((primaryKey != 0) && (primaryKey == node.primaryKey)) {
			acknowledgmentSetID = node.acknowledgmentSetID;
			pubLevel = node.pubLevel;
			majorVersion = node.majorVersion;
			minorVersion = node.minorVersion;
			revisionVersion = node.revisionVersion;
		}

		// note that we don't copy warning messages; this lets us continue informing
		// users after they choose to ignore or read a message
	}


	/**
		Clears the list of messages that should be ignored.
	 */
    void clearAllMessages() {
		ignoredMessages.clear();
		shownMessages.clear();
    }


	/**
	 * Clears the shown messages.
	 */
    void clearShownMessages() {
		shownMessages.clear();
    }

	/// Persistent storage for custom labels
	SearchIndex dataStore;


	/**
 	 * Saves the data store for this protocol.
	 */
	void updateDataStore() {
		// The data store is always saved internally, even while the set's data is still on legacy
		// external storage.
		dataStore.save(Util.getStorageFile(getCustomDataPath(), StorageLocation.Internal));
	}


	/**
	 * Adds or removes the passed warning message to a list of selectively-muted messages.
	 * @param messageId message that uniquely identifies the message
	 * @param muted a value indicating whether the warning should be added to the mute list
	 */
	void updateMessageState(int messageId, String messagePrefix, boolean muted, boolean shownOnly) {
		// shownOnly marks a message for this run only; otherwise the mute entry is persisted
		// through getPlistValue.
		ArrayList<String> messageList = shownOnly ? shownMessages : ignoredMessages;
		if (muted) {
			// add to mute list
			messageList.add(messagePrefix + messageId);
		} else {
			// remove existing entry in mute list, if necessary
			messageList.remove(messagePrefix + messageId);
		}
	}


	/**
	 * Removes the contents of protocolData from memory.
	 */
	void unload() {
		protocolData = null;
		loaded = false;
	}

	/**
	 * Notifies a user alert dialog indicating that the protocol has been discontinued.
     */
	void notifyDiscontinued(boolean isUpdateRelated) {
		Util.queueDialogMessage(
			R.string.discontinuedProtocolSubject, Util.getFormattedString(R.string.discontinuedProtocolMessage, display), protocolId, true, false, true, isUpdateRelated);
	}

	/**
	 * Notifies a user alert dialog indicating that the protocol has been superseded with an update that is not yet downloaded.
     */
	void notifyOutdated(boolean isUpdateRelated) {
		Util.queueDialogMessage(
			R.string.protocolOutdatedSubject, Util.getFormattedString(R.string.protocolOutdatedKnownMessage, display),
			protocolId, false, false, true, isUpdateRelated);
	}


	/**
	 * Notifies a user alert dialog indicating a protocol update is available.
     */
	void notifyUpdateAvailable(boolean isUpdateRelated) {
		Util.queueDialogMessage(R.string.updateAvailableSubject, Util.getFormattedString(R.string.updateAvailableMessage, display), protocolId, false, false, true, isUpdateRelated);
	}


	////////////////////////////////////////////////
	//	Interface methods
	////////////////////////////////////////////////

	/**
	 * Compares this protocol to another by category, county, followed by date.
     */
	@Override
	public int compareTo(ProtocolSet other) {
		// sort by category first
		ProtocolStore protocolStore = ProtocolStore.getInstance();
		// indexOf returns -1 for categories that are not listed, so those sort before every known
		// category.
		int thisCategory = protocolStore.categories.indexOf(category);
		int otherCategory = protocolStore.categories.indexOf(other.category);
		if (thisCategory != otherCategory) {
			return thisCategory - otherCategory;
		}

		// then sort by county
		if (!county.equals(other.county)) {
			// This assumes county and date are non-null on both sides.
			return county.compareTo(other.county);
		}

		// finally, sort by date from oldest to newest
		return date.compareTo(other.date);
	}

	////////////////////////////////////////////////
	//	ValueSupplier methods
	////////////////////////////////////////////////

	/**
	 * Retrieves a dictionary containing instance data from a ProtocolSet.
	 * @return a HashMap containing this protocol's data
	 */
	@Override
	public Object getPlistValue() {
		// The keys mirror those read by the constructor and loadFields. Flags that are false are
		// omitted, and getBooleanOption reads them back as false.
		HashMap<String, Object> data = new HashMap<>();	// initialize a dictionary to store the protocol data in
		data.put("ID", protocolId);

		data.put("county", county);
		data.put("category", category);

		// gather date & directory data and insert into a nested dictionary

		ArrayList<HashMap<String, Object>> dates = new ArrayList<>();
		HashMap<String, Object> dateDict = new HashMap<>();
		dateDict.put("date", date);
		putIfNotNull(dateDict, "effectiveDate", effectiveDate);
		putIfNotNull(dateDict, "directory", directory);
		dates.add(dateDict);
		data.put("date", dates);

		// gather and store remaining attributes

		data.put("ignoredMessages", ignoredMessages);

		if (discontinued) {
			data.put("discontinued", true);
		}
		if (outdated) {
			data.put("isOutdated", outdated);
		}

		putIfNotNull(data, "display", display);
		putIfNotNull(data, "updateInformation", updateInformation);

		data.put("totalSize", totalSize);

		if (offline) {
			data.put("offline", true);
		}

		if (invisible) {
			data.put("invisible", true);
		}

		if (downloaded) {
			data.put("downloaded", true);
		}
		if (downloadedToc) {
			data.put("downloadedToc", true);
		}
		if (updateAvailable) {
			data.put("updateAvailable", true);
		}
		if (receiptAcknowledgedDate != null) {
			data.put("receiptAcknowledgedDate", receiptAcknowledgedDate);
		}
		if (hasRestrictedData) {
			data.put("hasRestrictedData", true);
		}
		if (hasRestrictedMD5) {
			data.put("hasRestrictedMD5", true);
		}
		if (dataStripped) {
			data.put("isDataStripped", true);
		}
		if (agency) {
			data.put("agency", true);
		}
		if (enterprise) {
			data.put("enterprise", true);
		}
		putIfNotNull(data, "customBundleID", customBundleID);

		putIfNotNull(data, "offlineReason", offlineReason);

		putIfNotNull(data, "majorVersion", majorVersion);
		putIfNotNull(data, "minorVersion", minorVersion);
		putIfNotNull(data, "revisionVersion", revisionVersion);

		data.put("pk", primaryKey);
		data.put("pubLevel", pubLevel);
		data.put("acknowledgmentSetID", acknowledgmentSetID);

		data.put("storageLocation", storageLocation.ordinal());

		return data;
	}

	/**
	 * Checks whether this protocol can be used in the current app; if not, prompts the user to get the required app.
	 * @return true if the protocol can be used; otherwise, false
	 */
	boolean checkGooglePlay() {
		String requiredStore = getStoreUrl();

		// another app is required; point the user to it
		if (requiredStore != null) {
			int message;
			if (requiredStore.equals("https://play.google.com/store/apps/details?id=com.example.protocolviewer")) {
				message = R.string.noLongerSupportedPPPNeeded;
			} else if (requiredStore.equals("https://play.google.com/store/apps/details?id=com.example.protocolviewer.agency")) {
				message = R.string.noLongerSupportedAgencyNeeded;
			} else {
				message = R.string.customAppRequired;
			}
			Util.showUpdateDialog(R.string.googlePlayGenericSubject, Util.getFormattedString(message, display), requiredStore);
			return false;
		}

		return true;
	}


	/**
	 * Deletes the protocol's data from storage and resets its download state.
	 */
	void deleteData(boolean preserveExtractedText, boolean preserveRecentTemporaryFiles) {
		// This is shared with extractText's lock, so extraction sees downloaded=false and stops
		// cleanly.
		synchronized(this) {
			// delete stored data only when a protocol is known to exist on disk
			if (!preserveExtractedText) {
				if (storageLocation != StorageLocation.None) {
					// external data may also have a copy in internal storage
					if (storageLocation == StorageLocation.External) {
						Util.deleteStoredFile(getDataPath(), StorageLocation.Internal, preserveRecentTemporaryFiles);
					}
					Util.deleteStoredFile(getDataPath(), storageLocation, preserveRecentTemporaryFiles);
					storageLocation = StorageLocation.None;
				}
			}

			// reset protocol properties
			downloaded = false;
			downloadedToc = false;
			updateAvailable = false;
			receiptAcknowledgedDate = null;
			hasRestrictedData = false;
			hasRestrictedMD5 = false;
			dataStripped = false;

			// The reset flags are persisted immediately so a restart does not believe the data
			// still exists.
			ProtocolStore.getInstance().saveState();
		}
	}

	/**
	 * Deletes the extracted text from persistent memory.
	 */
	void deleteExtractedText() {
		Util.deleteStoredFile(getDataPath() + EXTRACTED_TEXT_FILE, storageLocation, true);
	}


	/**
	 * Deletes the protocol's temporary data from storage.
	 */
	void deleteTmpData() {
		// delete existing data only when a protocol is known to exist on disk
		if (storageLocation != StorageLocation.None) {
			// external data may also have a copy in internal storage
			if (storageLocation == StorageLocation.External) {
				Util.deleteStoredFile(getTmpPath(), StorageLocation.Internal, true);
			}
			Util.deleteStoredFile(getTmpPath(), storageLocation, true);
			// This clears storageLocation for the whole set, not only for the temporary data.
			storageLocation = StorageLocation.None;
		}
	}


	/**
	 * Shows alerts from the protocolData.
     */
	void showAlerts() {
		if (protocolData.alerts != null) {
			for (String alert : protocolData.alerts) {
				Util.queueDialogMessage(R.string.alertSubject, alert, protocolId, false, false, true, false);
			}
		}
	}


	/**
	 * Loads extracted text from persistent memory. If no serialized data is available, performs text extraction.
	 */
	void loadExtractedText() {
		// there's no point in extracting the text of a protocolData that doesn't exist on disk anymore
		if (!downloaded) {
			return;
		}

		// attempt to load extracted text from serialized file
		if (hasExtractedText()) {
			File serializedFile = Util.getStorageFile(getDataPath() + EXTRACTED_TEXT_FILE, storageLocation);
			try (FileInputStream fis = Util.openInputStream(serializedFile)) {
				ObjectInputStream ois = new ObjectInputStream(fis);
				// Entries whose uid is missing from the saved map get null text.
				HashMap<String, String> savedText = (HashMap<String, String>)ois.readObject();
				ois.close();
				for (Protocol entry : protocolData.protocols.values()) {
					entry.text = savedText.get(String.valueOf(entry.uid));
				}
				Util.logDebug("Successfully loaded saved extracted text.");
				return;
			} catch (Exception e) {
				Util.logDebug("Exception loading extracted text: " + e.getMessage());
			}
		}

		// on failure, begin extracting text
		ExecutorService backgroundQueue = Executors.newSingleThreadExecutor();
		backgroundQueue.execute(this::extractText);	// extract text on spawned thread
		backgroundQueue.shutdown();
	}


	/**
	 * Retrieves the directory containing files for this particular set of protocols.
	 * @return the directory containing files for this particular set of protocols
   */
	String getDataPath() {
		// The directory is chosen in this order: server key, then the explicit directory, then a
		// name built from date, county and category. For example, date "2020-01-02", county "A B",
		// category "EMS" give "2020_01_02_A_B__EMS/".
		if (primaryKey != 0) {
			return "sets/" + primaryKey + "/";
		} else if (directory != null) {
			return directory + "/";
		} else {
			// default to old directory format as last resort
			return (date + "_" + county + "__" + category)
				.replace(" ", "_")
				.replace(",", "_")
				.replace(":", "_")
				.replace("-", "_")
				.replace("/", "_")
				.replace("|", "_")
				+ "/";
		}
	}


	String getTmpPath() {
		if (primaryKey != 0) {
			return "tmp/" + primaryKey + "/";
		} else {
			// All sets without a primary key share the temporary directory "tmp/0/".
			return "tmp/0/";
		}
	}

	/**
	 * Compares this protocol to its remote counterpart to determine if an update exists for this protocol.
	 * @param protocolInRemoteList is the object inside remoteProtocolList that corresponds to our paramedic protocol object.
     */
	public void checkForUpdate(ProtocolSet protocolInRemoteList) {
		// we cannot have an update available if there is no protocol
		if (!downloaded) {
			return;
		}

		// an update is available if the date is more recent (local is less than remote), the PK of the protocol has changed,
		// or the user's account requires the full data and the downloaded data was stripped
		boolean updateDateAvailable = primaryKey == 0 && date.compareTo(protocolInRemoteList.date) < 0;
		boolean updatePrimaryKeyAvailable = primaryKey != protocolInRemoteList.primaryKey;
		boolean updateRequiredForQA = UserAccount.isQaOrVerified(this) && this.dataStripped;
		if ((updateDateAvailable || updatePrimaryKeyAvailable || updateRequiredForQA) && protocolInRemoteList.isDownloadable()) {
			// The notice is shown only on the transition to available, so repeated checks do not
			// repeat it.
			if (!updateAvailable) {
				// show the alert inside the if block so we don't show it again during the same run
				notifyUpdateAvailable(true);
			}
			updateAvailable = true;
		} else {
			updateAvailable = false;
		}

		// outdated and discontinued states are not mutually exclusive; check each separately and display messages as needed
		if (!outdated && protocolInRemoteList.outdated) {
			notifyOutdated(true);
		}
		if (!discontinued && protocolInRemoteList.discontinued) {
			notifyDiscontinued(true);
		}
	}


	/**
	 * Returns a string containing the protocolData's display name.
	 * @return a string containing the protocolData display name
     */
	public String toString() {
		return category + ": " + county;
	}

	/**
	 * Retrieves a value indicating whether this protocolData should be visible to the user.
	 * @return true if the protocolData should be displayed (by default); otherwise, false
	 */
	boolean isVisible() {
		if (discontinued) {
			return false;
		}
		if (Util.hasTargetIdentifier()) {
			return true;
		}
		// Custom apps show invisible protocols; other apps show them only in debug mode.
		return !invisible || Util.isDebugDebugMode();
	}


	boolean hasMessage(int messageId, String messagePrefix) {
		String message = messagePrefix + messageId;
		return (ignoredMessages.contains(message)) || (shownMessages.contains(message));
	}


	/**
	 * Determines whether the protocol is up to date with the latest receipt.
	 * @return true if the acknowledged receipt date matches the protocol's date; otherwise, false
	 */
	boolean isAcknowledged() {
		if (receiptAcknowledgedDate != null) {
			return receiptAcknowledgedDate.equals(date);
		}
		return false;
	}


	/**
	 * Determines whether this protocol has been properly indexed for searching.
	 * @return true if the terms were previously extracted
	 */
	boolean hasExtractedText() {
		return Util.fileExists(getDataPath() + EXTRACTED_TEXT_FILE, storageLocation);
	}


	/**
	 * Determines whether this protocol can be downloaded from the server in the current environment.
	 * @return true if the protocol can be downloaded
	 */
	boolean isDownloadable() {
		if (Util.isDebugDebugMode()) {
			// show all protocols in debug mode
			return true;
		}
		return !discontinued && !offline;
	}
}
