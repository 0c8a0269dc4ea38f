/*
 * Reads and writes the app's private "MyPrefs" store: gateway host and port, API key, username,
 * debug and first-start flags, favourite printer IDs kept as one comma-separated string, and a
 * release-code queue. The queue is loaded from preferences once into a static cache and written
 * back by syncReleaseCodesQueue, so the cache must be loaded before the SharedPreferences overload
 * of sync runs. Process-wide public flags and a fixed extension list used for suffix checks live
 * here too.
 */
package com.fendabex.peltevex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class holds static helper methods.
 */
public class Statics
{
	public static final String PREFS_NAME = "MyPrefs";
	public static final String PREFS_APIKEY = "PREFS_APIKEY";
	public static final String PREFS_GATEWAY_HOST = "PREFS_GATEWAY_HOST";
	public static final String PREFS_GATEWAY_PORT = "PREFS_GATEWAY_PORT";
	public static final String PREFS_USERNAME = "PREFS_USERNAME";
	public static final String PREFS_DEBUGLOG_ENABLED = "PREFS_DEBUGLOG_ENABLED";
	public static final String PREFS_FIRST_START = "PREFS_FIRST_START";
	public static final String PREFS_PRINTERFAVIDS = "PREFS_PRINTERFAVIDS";
	public static final String PREFS_RELEASECODES = "PREFS_RELEASECODES";

	

	/**
	 * Lazily created by getReleaseCodeQueue and then shared by every caller for the life of the
	 * process; later preference changes are not reread.
	 */
	private static ReleaseCodeQueue releaseCodeQueue;
	
	/**
	 * Public mutable flags with no synchronisation; any code can set them.
	 */
	public static boolean restrictionsApplied = false;
	public static boolean isMobileShowRelease = false;
	public static boolean isMobileShowAdvOptionsOnSubmit = true;
	public static boolean isMobileShowHistory = false;
	public static boolean isOpenInContext = false;
	public static boolean settingsRetrieved = false;

	public static final int SUCCESS = 0;
	public static final int ERROR = 1;
	
	public static boolean hasGatewayDetails(SharedPreferences prefs)
	{
		// A stored empty host counts as no gateway details.
		return getPrefsGatewayHost(prefs).length() > 0;
	}

	public static String getPrefsGatewayHost(SharedPreferences prefs)
	{
		return prefs.getString(PREFS_GATEWAY_HOST, "");
	}

	public static int getPrefsGatewayPort(SharedPreferences prefs)
	{
		// Falls back to 9444 when no port has been stored.
		return prefs.getInt(PREFS_GATEWAY_PORT, 9444);
	}

	public static String getPrefsApiKey(SharedPreferences prefs)
	{
		return prefs.getString(PREFS_APIKEY, "");
	}

	public static String getPrefsUsername(SharedPreferences prefs)
	{
		return prefs.getString(PREFS_USERNAME, "");
	}
	
	public static boolean hasValidRegistration(SharedPreferences prefs)
	{		
		// Registration is judged only by a non-empty username, so resetLogin makes this return
		// false.
		return getPrefsUsername(prefs).length() > 0;
	}
	
	public static void resetLogin(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_USERNAME, "");
		editor.apply();
		// commit writes synchronously, so the cleared username is stored by the time this method
		// returns.
		editor.commit();
	}

	public static boolean isDebugLogEnabled(SharedPreferences prefs)
	{
		return prefs.getBoolean(PREFS_DEBUGLOG_ENABLED, false);
	}
	
	public static boolean isFirstStart(SharedPreferences prefs)
	{
		return prefs.getBoolean(PREFS_FIRST_START, true);
	}

	public static List<String> getFavoritePrinterIds(SharedPreferences prefs)
	{
		String csvList = prefs.getString(PREFS_PRINTERFAVIDS, "");
		List<String> fav = new ArrayList<String>();
		// Splitting an empty string gives one empty element, so with nothing stored this returns
		// [""], not an empty list.
		Collections.addAll(fav, csvList.split(","));

		return fav;
	}

	public static void addFavoritePrinterId(SharedPreferences prefs, String id)
	{
		String favIds = prefs.getString(PREFS_PRINTERFAVIDS, "");
		String newIds = favIds;
		
		// Adds the separator only between IDs. For example "" plus "7" gives "7", and "7" plus "9"
		// gives "7,9". The ID is appended even if it is already stored.
		if (!favIds.isEmpty())
			newIds += ",";

		newIds += id;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_PRINTERFAVIDS, newIds);
		editor.apply();
	}

	public static void removeFavoritePrinterId(SharedPreferences prefs, String id)
	{
		List<String> favIds = getFavoritePrinterIds(prefs);
		// List.remove(Object) drops only the first match, so an ID stored twice leaves one copy
		// behind.
		if (favIds.contains(id))
			favIds.remove(id);
		
		String newIds = "";
		for(String favId : favIds)
		{
			// Rejoins the remaining IDs with commas and no trailing separator; an empty list
			// stores "".
			if (!newIds.isEmpty())
				newIds += ",";
			
			newIds += favId;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_PRINTERFAVIDS, newIds);
		editor.apply();
	}

	public static ReleaseCodeQueue getReleaseCodeQueue(Context ctx)
	{
		return getReleaseCodeQueue(getPrefs(ctx));
	}
	
	public static ReleaseCodeQueue getReleaseCodeQueue(SharedPreferences prefs)
	{
		// The first call fixes which preferences the cache is read from; later calls ignore the
		// prefs argument.
		if (releaseCodeQueue == null)
		{
			releaseCodeQueue = new ReleaseCodeQueue();
			releaseCodeQueue.copyFromString(prefs.getString(PREFS_RELEASECODES, ""));
		}
		
		return releaseCodeQueue;
	}
	
	/**
	 * Loads the queue into the cache when absent, then writes it back to preferences.
	 */
	public static void syncReleaseCodesQueue(Context ctx)
	{
		getReleaseCodeQueue(getPrefs(ctx));
		syncReleaseCodesQueue(getPrefs(ctx));
	}

	public static void syncReleaseCodesQueue(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		// Requires releaseCodeQueue to be non-null; it is set only by getReleaseCodeQueue.
		editor.putString(PREFS_RELEASECODES, releaseCodeQueue.toString());
		editor.apply();
	}
	
	public static SharedPreferences getPrefs(Context ctx)
	{
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
		
	public static List<String> supportedFileExtensions()
	{
		// Builds a new list on each call, so callers may change it without affecting later calls.
		List<String> extensions = new ArrayList<String>();
		extensions.add("xls");
		extensions.add("xlsx");
		extensions.add("doc");
		extensions.add("docx");
		extensions.add("ppt");
		extensions.add("pptx");
		extensions.add("odt");
		extensions.add("ods");
		extensions.add("odp");
		extensions.add("jpg");
		extensions.add("jpeg");
		extensions.add("png");
	    extensions.add("tif");
	    extensions.add("tiff");
		extensions.add("txt");
		extensions.add("html");
		extensions.add("bmp");
		extensions.add("gif");
		extensions.add("pdf");
		return extensions;
	}
	
	public static boolean endsWithSupportedFileExtension(String filename)
	{		
		List<String> extensions = supportedFileExtensions();
		for(String ext : extensions)
		{
			// The match is case-sensitive and needs no dot, so "SCAN.PDF" fails while "notapdf"
			// passes.
			if (filename.endsWith(ext))
				return true;
		}
		
		return false;
	}
}
