/*
 * Holds the String.format patterns used for app titles, the about dialog, and connection and log
 * messages. Each pattern's placeholders fix the count and types of the arguments its caller must
 * pass.
 */
package com.hp.myroom.util;

public class StringFormats {
	public static final String APPINIT = 
		"%s %s (%s)";
	
	public static final String SERVERID = 
		" (%s)";
	
	/**
	 * HTML filled in order with a heading, a label and its value, then the link target and the
	 * link text.
	 */
	public static final String ABOUT_CONTENT = 
		"<big><strong>%s</strong></big><br />" +
		"<strong>%s: </strong>%s<br /><br />" +
		"<a href='%s'>%s</a>";

	// used in Logmr
	public static final String LOGLINE = 
		"[%s] %s - %s [%s:%d - %s()]";
	
	// used in Logmr
	public static final String LOGLINESIMPLE = 
		"[%s] %s - %s";
	
	public static final String LOG_INFO =
		"%s - %s";
	
	/**
	 * %d needs an integer port; passing a string there throws at format time.
	 */
	public static final String LOG_CONNECTING = 
		"Connecting to %s at port %d";
	
	public static final String LOG_CONNECTFAILED = 
		"Connection failed with error %s";

	public static final String LOG_CONNECTED = 
		"Connected successfully";
	
	public static final String LOG_UDPCONNECTING = 
		"Creating UDP socket for %s";
	
	public static final String LOG_UDPCONNECTFAILED = 
		"UDP socket creation failed with error %s";

	/**
	 * %b prints false only for null or false.
	 */
	public static final String LOG_UDPCONNECTED = 
		"UDP socket bound to local address: %b";
	
	public static final String LOG_SECURING =
		"Securing connection";
	
	public static final String LOG_SECURED = 
		"Secured";
	
	public static final String LOG_NOTSECURED =
		"Securing failed";
}
