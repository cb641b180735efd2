/*
 * Static helpers for wiping the app's local storage and for checking whether the device is rooted.
 * clearApplicationData walks the app's data directory and hands each entry to deleteFile, which
 * removes whole trees depth first.
 */
package com.mellevel.android2.utils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class GeneralUtil {
    public static void clearApplicationData(Context context) {
        File cache = context.getCacheDir();
        // The cache directory's parent is the app's private data directory. Every entry there
        // except lib is removed, so databases, shared preferences and stored files all go.
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteFile(new File(appDir, s));
                }
            }
        }
    }
    public static boolean deleteFile(File file) {
        boolean deletedAll = true;
        if(file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for(int i = 0; i < children.length; i++)
                    deletedAll = deleteFile(new File(file, children[i])) && deletedAll;
                deletedAll = file.delete() && deletedAll;
            } else {
                deletedAll = file.delete();
            }
        }

        return deletedAll;
    }
    public static boolean isDeviceRooted() {
        String buildTags = Build.TAGS;
        // Any one of three signs marks the device as rooted: test-keys in the build tags, an su
        // binary at one of the listed paths, or any output line from which su.
        boolean rooted = buildTags != null && buildTags.contains("test-keys");

        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su" };
        for (String path : paths) {
            if (new File(path).exists()) rooted = true;
        }

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) rooted = true;
        } catch (Throwable t) {
            // keep the result of the earlier checks
        } finally {
            if (process != null) process.destroy();
        }
        return rooted;
    }
}
