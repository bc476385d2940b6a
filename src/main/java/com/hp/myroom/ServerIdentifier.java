/*
 * Selects which server the app connects to. initialize reads the saved identifier from UserPrefs
 * and picks the matching entry of a fixed identifier-to-host table, falling back to the "Pro"
 * entry when the saved value is null or unknown. getCurrentIdentifier and getServerUrl read that
 * selection, so initialize must run first or they throw NullPointerException. The port is fixed,
 * and the version strings come from the manifest version plus the device model and OS release.
 */
package com.hp.myroom;

import android.content.Context;
import android.os.Build;

import com.hp.myroom.preferences.UserPrefs;
import com.hp.myroom.util.AppInfo;

public class ServerIdentifier {

	public static class VersionInfo
	{
		public String serverUrl;
		public String identifier;
	
		public VersionInfo(String _identifier, String _serverUrl)
		{
			identifier = _identifier;
			serverUrl = _serverUrl;
		}
	}
	
	public static final String WEBURL  = "http://www.product.example";

	public static String SERVERID_PRO = "Pro";
	public static String SERVERID_BETA = "Beta";
	public static String SERVERID_BETA2 = "Beta2";
	public static String SERVERID_ALPHA1 = "Alpha";
	public static String SERVERID_ALPHA2 = "Alpha2";

	private static VersionInfo[] _versionList = new VersionInfo[] {
		new VersionInfo(SERVERID_PRO, "ms.server.example"),
		new VersionInfo(SERVERID_BETA, "beta1.server.example"),
		new VersionInfo(SERVERID_BETA2, "beta2.server.example"),
		new VersionInfo(SERVERID_ALPHA1, "alpha1.server.example"),
		new VersionInfo(SERVERID_ALPHA2, "203.0.113.148"),
	};

	private static VersionInfo _currentVersion = null;
	
	public static VersionInfo[] getVersionList()
	{
		return _versionList;
	}

	/**
	 * Uses an exact, case-sensitive match on identifier, and returns null for a null id or when
	 * nothing matches.
	 */
	private static VersionInfo findById(String id)
	{
		if (id != null)
		{
			for (VersionInfo vi : _versionList)
			{
				if (vi.identifier.equals(id))
				{
					return vi;
				}
			}
		}
		return null;
	}

	
	public static void initialize(Context ctx)
	{
		UserPrefs userPrefs = new UserPrefs(ctx);
		
		String server = userPrefs.getServerIdentifier();
		
		_currentVersion = findById(server);
		
		if (_currentVersion == null)
			_currentVersion = findById(SERVERID_PRO);
		
	}
	
	/**
	 * Identifiers come back in _versionList order, so index i matches getVersionList()[i].
	 */
	public static String[] getIdentifiers()
	{
		int count = _versionList.length;
		
		String[] retVal = new String[count];
		for (int i = 0; i < count; i++)
		{
			retVal[i] = _versionList[i].identifier;
		}
		return retVal;
			
	}

	public static String getCurrentIdentifier()
	{
		return _currentVersion.identifier;
	}

	
	public static String getServerUrl()
	{
		return _currentVersion.serverUrl;
	}
	
	
	private static final int VROOM_PORT = 5228;
	
	public static int getServerPort()
	{
		return VROOM_PORT;
	}
	
	
	public static String getVersion()
	{
		String appVersion = AppInfo.getManifestVersion();
		return appVersion;
	}

	public static String getVersion2()
	{
		// Produces "<manifest version> (<device model>, OS: <Android release>)".
		String enhanced = String.format("%s (%s, OS: %s)", getVersion(), Build.MODEL, Build.VERSION.RELEASE);
		return enhanced;
	}
	
}
