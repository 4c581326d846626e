/*
 * Reads, writes and removes string values in an encrypted shared-preferences file. Each call
 * reopens the file through openPrefs, which builds an AES256-GCM master key; if that fails it logs
 * and returns null, so getPref returns null and putPref and removePref return false. Writes use
 * apply, so true means the change was queued, not that it reached disk.
 */
package com.draritia.pppbase;

import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

// Thin wrapper around encrypted shared preferences

public class SecurePrefs {

	public static boolean removePref(String key) {

		SharedPreferences sharedPreferences = openPrefs();

		if (sharedPreferences == null) {
			return false;
		}

		sharedPreferences.edit().remove(key).apply();
		return true;
	}

	public static String getPref(String key) {

		SharedPreferences sharedPreferences = openPrefs();

		if (sharedPreferences == null) {
			return null;
		}

		return sharedPreferences.getString(key, null);
	}

	private static SharedPreferences openPrefs() {

		MasterKey masterKey = null;
		try {
			masterKey = new MasterKey.Builder(Util.getAppContext()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
			// Keys use AES256-SIV, which always encrypts the same name the same way so lookups by
			// key work; values use AES256-GCM.
			return EncryptedSharedPreferences.create(
					Util.getAppContext(),
					"shared_preferences.xml",
					masterKey,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);
		} catch (Exception e) {
			// The error is logged and swallowed; callers see only the null result.
			Util.logError(Util.getFormattedString(R.string.sharedPreferencesErrorLoggedOut, e.getLocalizedMessage()));
		}
		return null;
	}

	public static boolean putPref(String key, String value) {
		SharedPreferences sharedPreferences = openPrefs();

		if (sharedPreferences == null) {
			return false;
		}

		sharedPreferences.edit().putString(key, value).apply();
		return true;
	}
}
