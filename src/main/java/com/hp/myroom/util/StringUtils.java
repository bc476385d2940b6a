/*
 * Small string helpers that turn text into HTML links and names into initials.
 */
package com.hp.myroom.util;

import java.net.MalformedURLException;
import java.net.URL;

public class StringUtils {
	
	public static String replaceURLsWithHREFs(String s, String color) {
		
		StringBuilder retVal = new StringBuilder();
		String[] parts = s.split("\\s");
		for (String item : parts) {
			try {
				URL url = new URL(item);
				retVal.append("<a href=\"" + url + "\">" + url + "</a> ");
			} catch (MalformedURLException e) {
				retVal.append(item + " ");
			}
		}
		
		return retVal.toString();
	}

	public static String getInitials(String name) {
		StringBuilder retVal = new StringBuilder();
		// Empty tokens from repeated spaces are skipped, so "ada  lovelace" gives "AL".
		String[] parts = name.split("\\s");
		for (String item : parts) {
			item = item.trim();
			if (item.length() == 0) continue;
			char ch = item.charAt(0);
			retVal.append(Character.toUpperCase(ch));
		}
		
		return retVal.toString();
	}

}
