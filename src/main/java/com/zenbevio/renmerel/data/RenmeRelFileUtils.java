package com.zenbevio.renmerel.data;

import com.zenbevio.renmerel.ActivityTracker;
import com.zenbevio.renmerel.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class RenmeRelFileUtils {

    private RenmeRelFileUtils() {
    }

    // The bundle folder in the current activity's cache dir.
    public static String getPrefetchDirectory() {
        return new File(ActivityTracker.getCurrentActivity().getCacheDir(), "renmerel").getPath();
    }

    public static void removeDirectory(File directory) {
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
        removeFile(directory);
    }

    public static void removeFile(File file) {
        if (file.exists() && !file.delete()) {
            Logger.error("Could not delete %s", file);
        }
    }

    // The file's text (UTF-8); when it can't be read, "" if emptyOnError, else null.
    public static String readFile(String path, boolean emptyOnError) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error("Could not read %s: %s", path, e.getMessage());
            return emptyOnError ? "" : null;
        }
    }

    public static boolean writeFile(String path, String content) {
        try {
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.error("Could not write %s: %s", path, e.getMessage());
            return false;
        }
    }

    public static boolean copyFile(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Logger.error("Could not copy %s to %s: %s", from, to, e.getMessage());
            return false;
        }
    }

    public static boolean ensureContainingDirectory(File file) {
        File parent = file.getParentFile();
        return parent.isDirectory() || parent.mkdirs();
    }
}
