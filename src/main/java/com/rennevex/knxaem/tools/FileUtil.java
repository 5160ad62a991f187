/*
 * Reads and writes whole text files through Context.openFileOutput and openFileInput, always as
 * UTF-8. Errors are logged and swallowed, so callers never see an exception. A missing or
 * unreadable file reads as an empty string.
 */
package com.rennevex.knxaem.tools;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Small text caches kept as files in the app's private files directory.
 */
public class FileUtil {

    /**
     * Writes content to the cache file; mode is a Context file mode (MODE_PRIVATE replaces the
     * file, MODE_APPEND adds to it).
     */
    public static void setCache(String content, Context context, String cacheFileName, int mode) {
        // try-with-resources closes the stream even when the write fails; the failure is only
        // logged, so the caller cannot tell that nothing was saved.
        try (FileOutputStream fos = context.openFileOutput(cacheFileName, mode)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("FileUtil", "setCache " + cacheFileName + ": " + e);
        }
    }

    /**
     * Returns the cache file's text, or "" when it does not exist or cannot be read.
     */
    public static String getCache(Context context, String cacheFileName) {
        try (FileInputStream fis = context.openFileInput(cacheFileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads in 1 KB chunks until read returns -1, so a file of any length is collected
            // whole before it is decoded.
            while ((n = fis.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            // A missing file and an empty file both come back as "", so callers cannot tell them
            // apart.
            return "";
        } catch (IOException e) {
            Log.e("FileUtil", "getCache " + cacheFileName + ": " + e);
            return "";
        }
    }
}
