/*
 * Gathers constants shared across the app: general strings, intent keys, request and result codes,
 * style names, the stagger spacing used by FloatLayout, log tags and camera preview settings.
 */
package com.hp.myroom.util;

public class Constants
{
    // General
    public static final boolean DEVMODE = false;
    /**
     * AppInfo uses this as the starting value of its fields before Initialize runs.
     */
    public static final String EMPTYSTRING = "";
    public static final String SPACESTRING = " ";
    public static final String UTF8ENCODING = "UTF-8";
    
    public static final String ASSETADIR = "file:///android_asset/";
    public static final String EULANAME = "eula";
    public static final String EULAEXT = ".htm";
    
    // Specific strings
    public static final String SSL_TLS = "TLS";
    public static final String INTENTEXTRA_MSG = "EXTRA_MSG";
    public static final String INTENT_MAILTO = "mailto:";
    public static final String INTENT_EXTRA_RECONNECT = "reconnectKey";
    
    // Specific numbers
    public static final int REQCODE_ROOMACTIVITY = 5001;
    /**
     * Request codes take 5001 to 5003.
     */
    public static final int REQCODE_EDITPREFS = 5002;
    public static final int REQCODE_SPEECH = 5003;
    
    /**
     * Result codes take 6001 to 6003, so they stay apart from the 5001 to 5003 request codes.
     */
    public static final int RESCODE_EXITAPP = 6001;
    public static final int RESCODE_SIGNEDOFF = 6002;
    public static final int RESCODE_EJECTED = 6003;

    // User-facing objects
    public static final String HELPURL = "https://www.support-portal.example/Support#tab=Android";
    public static final String STYLE_DEFAULT = "Default";
    public static final String STYLE_BLUE = "Blue";
    public static final String STYLE_GREEN = "Green";
    public static final String STYLE_RED = "Red";
    public static final String STYLE_PLUM = "Plum";
    public static final String STYLE_ORANGE = "Orange";

    // Stagger settings for video layout
    public static final int STAGGER_WRAP = 10;
    /**
     * FloatLayout sets each added view's top and left margins to a running offset in pixels. The
     * offset grows by 40 and goes back to 40 once it reaches STAGGER_WRAP times this value, 400.
     * That gives nine positions: 40, 80, ..., 360.
     */
    public static final int STAGGER_DIST = 40;

    // Log Tags
    public static final String LOGTAG = " (MyRoom)";
    public static final String LOG_AUDIOTHREAD = "Audio Thread";
    public static final String LOGCAT_EXCEPTION = "Exception";
    public static final String LOGCAT_NETWORK = "Network";
    public static final String LOGCAT_GENERAL = "MyRoom";
    public static final String LOGZIPFILE = "MyRoomLogs.zip";
    
    // Camera settings
    public static final int CAMERA_PREVIEW_FPSHIGH = 15000;
    /**
     * Together with the height below, this gives a 640x480 camera view.
     */
    public static final int CAMERA_VIEW_WIDTH = 640;
    public static final int CAMERA_VIEW_HEIGHT = 480;
    
    /**
     * Unlike the other fields this one is not final, so any code can reassign it at runtime.
     */
    public static String LOCAL_IP = "127.1.1.1";
}
