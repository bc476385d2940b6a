package com.hp.myroom.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.hp.myroom.R;
import com.hp.myroom.Vroom;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines to one file per day in the app data directory. Only log() and internal() reach
 * the file; i, d and e drop their messages.
 */
public class Logmr {
	/**
	 * Used both to build today's file name and to parse dates back out of existing names, so both
	 * sides always agree on the MM-dd-yyyy_log.txt form.
	 */
	private static final String FILENAMEFMT = "MM-dd-yyyy'_log.txt'";
	private static final String LOGFILESUFFIX = "_log.txt";
	private static BufferedWriter g_LogFile = null;
	private static SimpleDateFormat g_LogDateFmt = new SimpleDateFormat("MM dd yyyy '-' HH:mm:ss'.'SS aa", Locale.US);

	/**
	 * Old files are removed before today's file is opened. The result is true only if today's file
	 * already existed, and false after any exception.
	 */
	public static boolean init() {
		boolean isInit = false;
		try {
			Logmr.deleteOldFiles();
			isInit = Logmr.createLogFile();
		} catch (Exception e) {
			Logmr.e(Constants.LOGCAT_EXCEPTION, e.getMessage());
		}
		return isInit;
	}
	
	public static void log(String tag, String fmt, Object... args) {
		// get the caller of this method
		final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		StackTraceElement ste = null;
		// Index 3 is taken as the caller of log. On a shorter stack the outermost frame is used
		// instead.
		if ( stackTrace.length > 3 ) {
			ste = stackTrace[3];
		} else {
			ste = stackTrace[stackTrace.length-1];
		}
		
		String msg = String.format(fmt, args);
        Logmr.log(tag, msg, ste);
	}
	
	public static void log(String tag, String message) {
		// get the caller of this method
		final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// the caller is the fourth element
		StackTraceElement ste = null;
		if ( stackTrace.length > 3 ) {
			ste = stackTrace[3];
		} else {
			ste = stackTrace[stackTrace.length-1];
		}
		
        Logmr.log(tag, message, ste);
	}
	
	@SuppressLint("DefaultLocale")
	private static void log(String tag, String message, StackTraceElement ste) {
		String msg;
		// Nothing is written until init has opened the file; earlier messages are dropped.
		if ( g_LogFile == null ) {
			return;
		}
	        
		// timestamp
		Calendar cal = Calendar.getInstance();
		String timeStamp;
		// The shared format is not thread-safe, so threads take turns with it.
		synchronized(g_LogDateFmt) {
			timeStamp = g_LogDateFmt.format(cal.getTime());
		}
	    
	    // log the message
	    if ( ste != null ) {
	    	// specific format: [time] tag - message [file:line - method()]
	    	String fName = ste.getFileName();
	    	int ln = ste.getLineNumber();
	    	String methodName = ste.getMethodName();
	       	msg = String.format(Locale.US, StringFormats.LOGLINE, timeStamp, tag, message, fName, ln, methodName);
	    } else {
	    	// general format: [time] tag - message
           	msg = String.format(Locale.US, StringFormats.LOGLINESIMPLE, timeStamp, tag, message);
	    }
	    
	    // Locking on the writer keeps lines from different threads from interleaving. Each line is
	    // flushed at once, and write errors are swallowed.
	    synchronized(g_LogFile) {
		    // output to the file
    	    try {
    	    	g_LogFile.append(msg);
    	    	g_LogFile.newLine();
    	    	g_LogFile.flush();
    	    } catch (Exception ex) {
    	    }
            
	    }
	}
		
	public static void i(String tag, String message) {
		// INFO-level logging is disabled
    	return;
	}

	public static void d(String tag, String message) {
		// DEBUG-level logging is disabled
    	return;
	}

	public static void e(String tag, String message) {
		// ERROR-level logging is disabled
    	return;
	}
	
	public static void internal(Exception e) {
		// get the location where the exception was thrown
		final StackTraceElement[] stackTrace = e.getStackTrace();
		StackTraceElement ste = null;
		// Frame 0 is where the exception was thrown. A null message is written as "null" by the
		// format.
		// An empty trace is logged without a location.
		if ( stackTrace.length > 0 ) {
			ste = stackTrace[0];
		}
		
		Logmr.log(Constants.LOGCAT_EXCEPTION, e.getMessage(), ste);
	}

	public static void DumpBuffer(String prefix, byte[] buf ) {
		// test dump the buffer
		int limit = 10;
		// Only the first 10 bytes are shown, e.g. {1, -1} gives "0x01 0xff ". The result goes to
		// d, which discards it.
		if ( buf.length <= limit ) {
			limit = buf.length;
		} 
		
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<limit; ++i ) {
			sb.append(String.format("0x%02x ", buf[i]));
		}
		
		String msg = sb.toString();
		Logmr.d(prefix, msg);
	}
	
	// prepare log file name
	private static String buildFileName(Date date) {
		SimpleDateFormat df = new SimpleDateFormat(Logmr.FILENAMEFMT, Locale.US);
		String result = df.format(date);
		
		// log file name in the form of MM-dd-yyyy_log.txt
		return result;
	}

	private static Date parseFileNameForDate(String fileName) throws Exception {
		SimpleDateFormat df = new SimpleDateFormat(Logmr.FILENAMEFMT, Locale.US);
		Date result = df.parse(fileName);
		return result;
	}
	
	private static void deleteOldFiles() {
		// The cutoff is this moment minus 7 days. Parsed file dates fall at midnight, so at 10:00
		// the file from exactly 7 days ago is deleted and the one from 6 days ago is kept.
		final int DAYSOLD = -7;
		
		// prepare a period of 7 days
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, DAYSOLD);
		Date okDate = cal.getTime();
		File hpDir = FileUtils.getAppDataDir();
		// A null listing ends in an exception that init catches.
		File[] files = hpDir.listFiles(new LogFilenameFilter());
		
		// check each file and delete if older than one week
		for(File file:files) {
			// Names that do not parse throw and are skipped. The result of delete is ignored.
			try {
			   String fileName = file.getName();
			   Date dt = parseFileNameForDate(fileName);
			   
			   // if the file is older than the cutoff date, delete
			   if ( dt.before(okDate) ) {
				   file.delete();
			   }
			} catch (Exception ex) {
				// do nothing
			}
		}
	}
	
	/**
	 * Opens today's file for appending and returns whether it existed beforehand. With no app data
	 * directory the writer stays null and logging stays off.
	 */
	private static boolean createLogFile() throws IOException {
		boolean fileExistenceStatus = false;
		Calendar cal = Calendar.getInstance();
		String fileName = buildFileName(cal.getTime());
		
		// prepare a FileOutputStream in append mode
		File appDir = FileUtils.getAppDataDir();
		if ( appDir != null ) {
			File logFile = new File(appDir, fileName);
		    // check if file already exists
	    	if(logFile.exists())
	    	{
	    		fileExistenceStatus = true;
	    	}
	    	if (fileExistenceStatus)
	    	{
	    		logFile.createNewFile();
			} 
			// Append mode keeps earlier lines from the same day. The stream creates the file if it
			// is absent.
			FileOutputStream os = new FileOutputStream(logFile, true);
			g_LogFile = new BufferedWriter(
				new OutputStreamWriter(os, Constants.UTF8ENCODING));
		}
		return fileExistenceStatus;
	}
	
	/**
	 * Zips the log files found in the app data directory and returns the zip's contents.
	 */
	public static byte[] zipLogFiles() throws IOException {
		// zip the log files
		File hpDir = FileUtils.getAppDataDir();
		File[] logFiles = hpDir.listFiles(new LogFilenameFilter());

		// The zip sits beside the logs, but its name lacks the log suffix, so it is neither zipped
		// again nor deleted as an old log.
		String zipFileName = hpDir.getPath() + File.separatorChar + Constants.LOGZIPFILE;
		FileUtils.zipFiles(logFiles, zipFileName);

		// read the zipped file into memory
		File zipFile = new File(zipFileName);
	    // The whole zip is held in memory and returned as one array.
	    byte[] data = new byte[(int)zipFile.length()];
	    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zipFile));
	    bis.read(data);
	    bis.close();
	    return data;
	}

	/**
	 * Zips and sends the logs off the UI thread. The result toast is shown back on the UI thread.
	 */
	public static class UploadLogFilesTask extends AsyncTask<Void, Void, Void> {
		private Exception _error = null;
		private Context _ctx;
		private Vroom _vroom;

		/**
		 * Instances are created only through run().
		 */
		private UploadLogFilesTask(Context ctx, Vroom room) {
			_ctx = ctx;
			_vroom = room;
		}

		public static void run(Context ctx, Vroom room) {
			// tell the user that the log files are being sent
			DisplayMsgs.toast(ctx, R.string.uploadLogSending);

			new UploadLogFilesTask(ctx, room).execute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
			    byte[] zippedLogData = Logmr.zipLogFiles();
				_vroom.sendZippedLogData(zippedLogData);
			} catch (Exception ex) {
				// Failures are written to the log and shown by onPostExecute.
				Logmr.internal(ex);
				_error = ex;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// display an error if required
			if ( this._error != null ) {
				DisplayMsgs.toast(_ctx, _error.getMessage());
			}
		}
	}

	// filter out files that end with LOGFILESUFFIX
	private static class LogFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			// The suffix check ignores case.
			return filename.toLowerCase(Locale.US).endsWith(LOGFILESUFFIX);
		}
	}
}
