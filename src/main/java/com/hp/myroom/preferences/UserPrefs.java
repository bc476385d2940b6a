/*
 * Wraps the app's default SharedPreferences for profile, sign-in, server and style settings.
 * Setters only stage values in the single Editor made in the constructor. Nothing is saved until
 * commitChanges is called on that same instance, and the getters read the stored preferences
 * rather than staged values. Getters fall back to an empty string, false, or a null picture.
 */
package com.hp.myroom.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.hp.myroom.util.Crypto;
import com.hp.myroom.util.Logmr;

import java.io.ByteArrayOutputStream;

public class UserPrefs {
	private final static String PREF_PICT = "ProfilePicture";
	private final static String PREF_NAME = "ProfileName";
	private final static String PREF_NUMERICROOMKEY = "IsNumericRoomKey";
	private final static String PREF_EMAIL = "Email";
	private final static String PREF_PASSWORD = "Password";
	private final static String PREF_SAVEPASSWORD = "SavePassword";
	private final static String PREF_SERVERID = "ServerID";
	public final static String PREF_STYLEID = "StyleID";

	private SharedPreferences _prefs;
	private SharedPreferences.Editor _prefsWriter;
	
	public UserPrefs(Context ctx) {
		_prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		_prefsWriter = _prefs.edit();
	}
	
	public String getName() {
		return _prefs.getString(PREF_NAME, "");
	}
	
	public void setName(String value) {
		_prefsWriter.putString(PREF_NAME, value);
	}
	
	/**
	 * Returns null when no picture is stored. BitmapFactory also returns null if the decoded bytes
	 * are not a readable image.
	 */
	public Bitmap getProfilePicture() {
		Bitmap bitmap = null;
		String imgData = _prefs.getString(PREF_PICT, null);
		if (imgData != null) {
			byte[] data = Base64.decode(imgData, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}
	
	/**
	 * bitmap must not be null. It is stored as Base64 text of a quality-100 JPEG, so any
	 * transparency is lost.
	 */
	public void setProfilePicture(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		String imgData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		_prefsWriter.putString(PREF_PICT, imgData);
	}
	
	public boolean getIsNumericRoomKey() {
		return _prefs.getBoolean(PREF_NUMERICROOMKEY, false);
	}

	public void setIsNumericRoomKey(boolean value) {
		_prefsWriter.putBoolean(PREF_NUMERICROOMKEY, value);
	}
	
	public String getUserEmail() {
		return _prefs.getString(PREF_EMAIL, "");
	}
	
	/**
	 * Returns an empty string in three cases: the save option is off, nothing is stored, or
	 * decryption fails (the failure is logged).
	 */
	public String getUserPassword() {
		String password = "";
		boolean savePassword = getSavePasswordOption();
		if (savePassword) {
			String encryptedPassword = _prefs.getString(PREF_PASSWORD, "");
			if (!encryptedPassword.isEmpty()) {
				try {
					password = Crypto.decrypt(encryptedPassword);
				}
				catch(Exception e) {
					Logmr.internal(e);
				}
			}
		}
		return password;
	}
	
	public boolean getSavePasswordOption() {
		return _prefs.getBoolean(PREF_SAVEPASSWORD, false);
	}
	
	/**
	 * With savePassword false, an empty string overwrites any earlier stored password. An
	 * encryption failure also stores an empty string, so getUserPassword later returns an empty
	 * string.
	 */
	public void setUserSignIn(String email, String password, boolean savePassword) {
		_prefsWriter.putString(PREF_EMAIL, email);
		_prefsWriter.putBoolean(PREF_SAVEPASSWORD, savePassword);
		String encryptedPassword = "";
		if (savePassword) {
			try {
				encryptedPassword = Crypto.encrypt(password);
			}
			catch(Exception e) {
				Logmr.internal(e);
			}
		}
		_prefsWriter.putString(PREF_PASSWORD, encryptedPassword);
	}
	
	public String getServerIdentifier() {
		return _prefs.getString(PREF_SERVERID, "");
	}
	
	public void setServerIdentifier(String id) {
		_prefsWriter.putString(PREF_SERVERID, id);
	}
	
	public String getStyleIdentifier() {
		return _prefs.getString(PREF_STYLEID, "");
	}
	
	public void setStyleIdentifier(String id) {
		_prefsWriter.putString(PREF_STYLEID, id);
	}
	
	/**
	 * commit writes synchronously and reports success as a boolean, which is not checked here.
	 */
	public void commitChanges() {
		_prefsWriter.commit();
	}
	
}
