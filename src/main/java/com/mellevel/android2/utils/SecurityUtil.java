/*
 * Static checks for signs that the app or its process has been altered or observed.
 * checkAppSignature and crcTest compare the signing certificate and the dex CRC with values stored
 * here. The other checks look at debuggable and debugger state, a tracer on this process, a timing
 * test, libraries mapped into the process, root, and running services. Each method returns true
 * when it finds its sign, except checkAppSignature, which returns true on a match. The /proc reads
 * treat any failure as an empty file, so a check that cannot read its file reports false.
 */
package com.mellevel.android2.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Integrity checks behind GeneralModule: tampering, debugging, hooking and root.
 */
public class SecurityUtil {
    /** Base64 SHA-256 of the release signing certificate. */
    private static final String APP_SIGNATURE = "YOUR_APP_SIGNATURE_SHA256";
    /** CRC-32 of classes.dex in the release APK. */
    private static final String DEX_CRC = "YOUR_DEX_CRC";
    /**
     * Process-name fragments, matched as substrings against the running services and processes.
     */
    private static final String[] ROOT_SERVICES = {"eu.chainfire.supersu", "com.topjohnwu.magisk", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su", "com.kingroot.kinguser"};

    /** True when a signing certificate of the installed app hashes to the release one. */
    public static boolean checkAppSignature(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // GET_SIGNATURES fills packageInfo.signatures. Each certificate is hashed with SHA-256 and
        // Base64-encoded without line breaks, so it compares as a single line with APP_SIGNATURE;
        // any one match is enough.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        for (Signature signature : packageInfo.signatures) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            if (APP_SIGNATURE.equals(Base64.encodeToString(digest, Base64.NO_WRAP))) {
                return true;
            }
        }
        return false;
    }

    /** True when the code in the app's own APK is not the released code. */
    public static boolean crcTest(Context context) throws IOException {
        // getPackageCodePath is the installed base APK. The CRC stored in the zip entry is
        // compared, not recomputed from the bytes.
        try (ZipFile apk = new ZipFile(context.getPackageCodePath())) {
            ZipEntry dex = apk.getEntry("classes.dex");
            // A missing classes.dex also counts as changed. getCrc returns a long, so the CRC is
            // compared as a decimal string.
            return dex == null || !DEX_CRC.equals(String.valueOf(dex.getCrc()));
        }
    }

    public static boolean isDebuggable(Context context) {
        // True for any build marked debuggable, whether or not something is attached.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean detectDebugger() {
        // waitingForDebugger also covers the moment before a debugger attaches.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /** True when a tracer, such as a debugger, is attached to this process. */
    public static boolean checkRunningProcesses() {
        for (String line : read("/proc/self/status").split("\n")) {
            // substring(10) drops the ten-character TracerPid: prefix. A line such as
            // TracerPid:\t1234 gives 1234, which is not 0, so a tracer is present.
            if (line.startsWith("TracerPid:") && !line.substring(10).trim().equals("0")) {
                return true;
            }
        }
        return false;
    }

    /** True when a fixed piece of work takes far longer in thread CPU time than it should, as when stepped through. */
    public static boolean detect_threadCpuTimeNanos() {
        long start = Debug.threadCpuTimeNanos();
        long sum = 0;
        // About a million additions; thread CPU time above 100000000 ns, that is 100 ms, is taken
        // as the sign.
        for (int i = 0; i < 1000000; i++) {
            sum += i;
        }
        // sum is read so that the work is not optimised away
        return sum > 0 && Debug.threadCpuTimeNanos() - start > 100000000L;
    }

    public static boolean checkFridaRunningProcesses(Context context) {
        // Matches the fragment against running service and process names, not against this
        // process's memory maps.
        return runningServiceMatches(context, "frida");
    }

    /** True when Frida's libraries are mapped into this process. */
    public static boolean detectFrida() {
        // /proc/self/maps lists every file mapped into this process, so a loaded library shows up
        // through its path.
        return containsAny(read("/proc/self/maps"), "frida");
    }

    /** True when Xposed or Substrate is loaded into this process. */
    public static boolean detectTamperingWithJavaRuntime() {
        return containsAny(read("/proc/self/maps"), "XposedBridge", "substrate");
    }

    public static boolean checkRoot() {
        return GeneralUtil.isDeviceRooted();
    }

    /** True when a service of a root manager, such as SuperSU or Magisk, is running. */
    public static boolean checkRunningServices(Context context) {
        return runningServiceMatches(context, ROOT_SERVICES);
    }

    /**
     * Builds one text of service process names, service class names and app process names, then
     * searches it. getRunningServices returns at most 300 entries, and on recent platform versions
     * both calls return only the caller's own entries.
     */
    private static boolean runningServiceMatches(Context context, String... names) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        StringBuilder running = new StringBuilder();
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(300)) {
            running.append(service.process).append(' ').append(service.service.getClassName()).append('\n');
        }
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            running.append(process.processName).append('\n');
        }
        return containsAny(running.toString(), names);
    }

    /**
     * A plain, case-sensitive substring search: the first hit returns true, and an empty list of
     * names gives false.
     */
    private static boolean containsAny(String text, String... names) {
        for (String name : names) {
            if (text.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any IOException yields an empty string, so the checks that read it find nothing.
     */
    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
