/*
 * Provides file helpers for the SDK's cache folder: recursive delete, whole-file UTF-8 text read
 * and write, and file copy. Reading, writing and copying all go through copy, which closes both
 * streams. These helpers log failures and return a failure value instead of throwing.
 */
package com.zenbevio.renmerel.data;

import com.zenbevio.renmerel.ActivityTracker;
import com.zenbevio.renmerel.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class RenmeRelFileUtils {

    private RenmeRelFileUtils() {
    }

    // The bundle folder in the current activity's cache dir.
    public static String getPrefetchDirectory() {
        // Depends on ActivityTracker having a current activity; the path is rebuilt from it on
        // every call.
        return new File(ActivityTracker.getCurrentActivity().getCacheDir(), "renmerel").getPath();
    }

    public static void removeDirectory(File directory) {
        // listFiles returns null for a plain file or a directory that can't be listed, and then
        // only the path itself is deleted.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    removeDirectory(child);
                } else {
                    removeFile(child);
                }
            }
        }
        // Runs after the children are gone, because File.delete fails on a non-empty directory.
        removeFile(directory);
    }

    public static void removeFile(File file) {
        // A file that doesn't exist is skipped without a log; a failed delete is only logged, so
        // callers never learn of it.
        if (file.exists() && !file.delete()) {
            Logger.error("Could not delete %s", file);
        }
    }

    // The file's text (UTF-8); when it can't be read, "" if emptyOnError, else null.
    public static String readFile(String path, boolean emptyOnError) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(new FileInputStream(path), out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.error("Could not read %s: %s", path, e.getMessage());
            // With emptyOnError true, callers treat an unreadable file as empty text; with false
            // they can detect the failure by the null.
            return emptyOnError ? "" : null;
        }
    }

    public static boolean writeFile(String path, String content) {
        try {
            // FileOutputStream truncates an existing file, so the new content replaces the old.
            copy(new ByteArrayInputStream(content.getBytes("UTF-8")), new FileOutputStream(path));
            return true;
        } catch (IOException e) {
            Logger.error("Could not write %s: %s", path, e.getMessage());
            return false;
        }
    }

    public static boolean copyFile(File from, File to) {
        try {
            copy(new FileInputStream(from), new FileOutputStream(to));
            return true;
        } catch (IOException e) {
            Logger.error("Could not copy %s to %s: %s", from, to, e.getMessage());
            return false;
        }
    }

    // Copies everything from in to out, then closes both.
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static boolean ensureContainingDirectory(File file) {
        File parent = file.getParentFile();
        // True when the parent is already a directory or mkdirs created it along with any missing
        // ancestors.
        return parent.isDirectory() || parent.mkdirs();
    }
}
