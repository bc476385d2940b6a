/*
 * Locates the app's folder on external storage, saves byte ranges to files there and packs a set
 * of files into a zip archive. Paths are built against Environment.getExternalStorageDirectory, so
 * these calls need that storage to be present.
 */
package com.hp.myroom.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * A relative path that getAppDataDir resolves under the external storage root.
     */
    private static final String APPDATADIR = "ExampleVendor/MyRoom";
    
    public static File getAppDataDir()
    {
        // Check SD card...
        File storageDir = Environment.getExternalStorageDirectory();
        File myRoomDir;
        // Returns null when there is no storage root. The mkdirs result is ignored, so a non-null
        // result may still name a folder that was not created.
        if (storageDir != null && storageDir.exists()) {
            myRoomDir = new File(storageDir, APPDATADIR);
            myRoomDir.mkdirs();
        } else {
            myRoomDir = null;
        }
        
        return myRoomDir;
    }
    
    public static boolean isSDCardAvailable()
    {
        // True only in the MEDIA_MOUNTED state. Read-only mounts report false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String buildExternalStorageFullname(String fileName)
    {
        // A relative fileName lands under the storage root, for example "/sdcard" + "/" + "a.bin".
        String fullPath = Environment.getExternalStorageDirectory() + "/" + fileName;
        return fullPath;
    }
    
    public static void saveBinaryToExternalStorage(byte[] buffer, int offset, int count, String fileName) throws Exception {
        String fullPath = buildExternalStorageFullname(fileName);
        
        OutputStream os = null;
        try {
            // FileOutputStream replaces any existing file. Closing in finally flushes the buffered
            // bytes even when write throws.
            os = new BufferedOutputStream(new FileOutputStream(fullPath));
            os.write(buffer, offset, count);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }
    
    public static void zipFiles(File[] inputFiles, String zipFile) throws IOException {
        // Files are copied in chunks of 1024 bytes.
        byte[] buffer = new byte[1024];
        FileOutputStream fos = new FileOutputStream(zipFile);
        ZipOutputStream zos = new ZipOutputStream(fos);
        try {
            for (File f: inputFiles) {
                FileInputStream fis = new FileInputStream(f);
                try {
                    // Entries are named by file name only. Two inputs with the same name from
                    // different folders make putNextEntry throw a duplicate entry error.
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    int length;
                    // read returns -1 at end of file, which ends the loop.
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                } finally {
                    fis.close();
                }
            }
        } finally {
            // Closing the zip stream writes the archive's central directory. Without this the zip
            // file is incomplete.
            zos.close();
            fos.close();
        }
    }
    
}
