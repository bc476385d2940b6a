/*
 * Reports facts about the device: screen size class, pixel dimensions, orientation, dp to pixel
 * conversions, hardware ID and time zone. It also assembles a labeled list for a system
 * information display. buildSysInfo fills one list in order through its private helpers, and
 * createEntry turns each resource id into a localized label. The device type is computed once and
 * cached in a static field shared by all callers.
 */
package com.hp.myroom.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.hp.myroom.R;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

    /**
     * UNKNOWN means the type has not been computed yet. getDeviceType replaces it on first use,
     * and it never changes afterward.
     */
    private static DeviceType gDeviceType = DeviceType.UNKNOWN;
    
    public static int getDeviceScreenSize(Context c) {
        // The mask keeps only the size bits, giving values such as SCREENLAYOUT_SIZE_LARGE or
        // SCREENLAYOUT_SIZE_XLARGE.
        return c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
    
    public static Point getDeviceWidthAndHeight(Context c){
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // getSize fills in the width and height in pixels of the default display.
        display.getSize(size);
        return size;
    }
    
    public enum DeviceType
    {
        TABLET,
        RANGER,
        UNKNOWN
    }
    
    public static DeviceType getDeviceType(Context c) {
        // Locking on the class keeps two threads from both seeing UNKNOWN and racing to write the
        // cache.
        synchronized (DeviceInfo.class) {
            if (gDeviceType == DeviceType.UNKNOWN) {
                // Every size class below XLARGE, including small and normal phones, counts as
                // TABLET, and XLARGE counts as RANGER. The result comes from whichever Context
                // arrives first.
                gDeviceType = getDeviceScreenSize(c) < Configuration.SCREENLAYOUT_SIZE_XLARGE ? DeviceType.TABLET : DeviceType.RANGER;
            }
            return gDeviceType;
        }
    }
    
    public static boolean isDeviceTabletType(Context c) {
        return getDeviceType(c) == DeviceType.TABLET;
    }
    
    public static int getOrientation(Context c) {
        int orientation = c.getResources().getConfiguration().orientation;
        // Values other than landscape or portrait, such as undefined, are reported as portrait, so
        // callers see only those two.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE &&
                orientation != Configuration.ORIENTATION_PORTRAIT) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        return orientation;
    }
    public static boolean isOrientationPortrait(Context c) {
        return (getOrientation(c) == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density. 
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertDpToPixels(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system display metrics, not a Context. At 320 dpi, 10 dp becomes 320 * 10 / 160
        // = 20 px.
        float px = metrics.densityDpi * dp / 160f;
        return px;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     * 
     * @param px A value in px (pixels) unit. Which we need to convert into dp
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // This is the inverse of the method above. At 320 dpi, 20 px becomes 160 * 20 / 320 = 10
        // dp.
        float dp = 160f * px / metrics.densityDpi;
        return dp;
    }
    
    public static String getHardwareID(Context c) {
        // Returns the ANDROID_ID value from secure settings.
        return Secure.getString(c.getContentResolver(), Secure.ANDROID_ID); 
    }
    // User facing information about this device
    public static ArrayList<SimpleEntry<String,String>> buildSysInfo(Context ctx)
    {
        // Entries keep insertion order: model, maker, OS, CPU, screen, memory, storage when
        // mounted, then the log folder. Keys are localized labels.
        ArrayList<SimpleEntry<String,String>> retVal = new ArrayList<SimpleEntry<String,String>>();
               
        // Pretty basic stuff
        retVal.add(createEntry(ctx, R.string.devModel, Build.MODEL));
        retVal.add(createEntry(ctx, R.string.devManufacturer, Build.MANUFACTURER));
        retVal.add(createEntry(ctx, R.string.devOS, Build.VERSION.RELEASE));
        retVal.add(createEntry(ctx, R.string.devCPU, Build.CPU_ABI));
        
        // Find the screen dimensions
        buildDisplayInfo(ctx, retVal);
               
        // Memory and storage
        buildMemoryInfo(ctx, retVal);
        buildExternalStorageInfo(ctx, retVal);
        
        retVal.add(createEntry(ctx, R.string.devLogLocation, FileUtils.getAppDataDir().getAbsolutePath()));

        return retVal;
    }

    private static void buildMemoryInfo(Context ctx, ArrayList<SimpleEntry<String, String>> list)
    {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo mi = new MemoryInfo();
        am.getMemoryInfo(mi);

        // Integer division by 1048576 turns bytes into whole MiB and drops any remainder. For
        // example, 3221225472 bytes becomes 3072, shown as "3072M".
        long totalMem = mi.totalMem / 1048576L;
        long freeMem = mi.availMem / 1048576L;
        list.add(createEntry(ctx, R.string.devTotalMem, Long.toString(totalMem)+'M'));
        list.add(createEntry(ctx, R.string.devAvailableMem, Long.toString(freeMem)+'M'));
    }
    
    @SuppressLint("NewApi")
    private static void buildExternalStorageInfo(Context ctx, ArrayList<SimpleEntry<String, String>> list)
    {
        // The two disk entries are added only when external storage is mounted, so the list can be
        // two entries shorter.
        if (FileUtils.isSDCardAvailable()) {
            File path = Environment.getExternalStorageDirectory(); 
            StatFs stat = new StatFs(path.getPath());
            long totalSize, freeSize;
            // From API 18 the long getters are used. Before that, the block count is cast to long
            // before multiplying, because 1,000,000 blocks of 4096 bytes would overflow an int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                totalSize = stat.getBlockCountLong() * stat.getBlockSizeLong() / 1048576L;
                freeSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1048576L;
            } else {
                totalSize = (long)stat.getBlockCount() * stat.getBlockSize() / 1048576L;
                freeSize = (long)stat.getAvailableBlocks() * stat.getBlockSize() / 1048576L;
            }
            list.add(createEntry(ctx, R.string.devTotalDisk, Long.toString(totalSize)+'M'));
            list.add(createEntry(ctx, R.string.devAvailableDisk, Long.toString(freeSize)+'M'));
        }
    }
    
    private static void buildDisplayInfo(Context ctx, ArrayList<SimpleEntry<String, String>> list) {
        // Find the screen dimensions
        WindowManager mgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        Point size = new Point();
        
        display.getSize(size);
        int w = size.x;
        int h = size.y;        
        // Locale.US keeps ASCII digits in the "WxH" string, for example "1280x800", whatever the
        // user's locale.
        String dimension = String.format(Locale.US, "%dx%d", w, h);
        list.add(createEntry(ctx, R.string.devScreen, dimension));

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // xdpi and ydpi are floats, so the cast truncates them. 213.7 shows as 213.
        String dpi = String.format(Locale.US, "%dx%d", (int)dm.xdpi, (int)dm.ydpi);
        list.add(createEntry(ctx, R.string.devScreenDPI, dpi));
    }
    
    private static SimpleEntry<String,String> createEntry(Context ctx, int resKey, String val)
    {
        // Resolves the label from resources, so keys follow the device language.
        String key = ctx.getString(resKey);
        return new SimpleEntry<String,String>(key, val);
    }
    
    public static String getTimeZone()
    {
        TimeZone z = TimeZone.getDefault();
        // getDisplayName returns the long zone name in the default locale, not the zone ID.
        String s = z.getDisplayName();
        return s;
    }
}
