/*
 * Detects whether the icon the system shows for this app matches the appicon.png packaged in its
 * own APK, and reports the icon when it does not. On each process-alive report, the icon loaded
 * through PackageManager and the density-matched PNG read straight from the APK zip are both
 * turned into bytes and hashed with MD5 through DrawableUtils. A mismatch whose hash differs from
 * the one last saved in MonitorSPCache adds the Base64 icon and launcher info to the returned
 * bundle and saves the new hash. A given mismatched icon is therefore sent once.
 */
package com.alipay.android.phone.mobilesdk.monitor.manufacturer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.logmonitor.util.MonitorSPCache;
import com.alipay.tianyan.mobilesdk.TianyanMonitorDelegator;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LauncherIconMonitor implements TianyanMonitorDelegator.ProcessAliveReportDelegate {

    public static final String      TAG             = "LauncherIconMonitor";
    public static final String      APP_ICON        = "appicon.png";

    private Context                 mContext;

    /**
     * Bundle keys; APPICON_MD5 is also the MonitorSPCache key that holds the last reported
     * mismatched hash.
     */
    private static final String     IS_EQUAL        = "iconIsEqual";
    private static final String     APPICON_MD5     = "appIconMd5";
    private static final String     APPICON         = "appIconByte";
    private static final String     LAUNCHER_INFO   = "launcherInfo";

    public LauncherIconMonitor(Context context) {
        mContext = context;
    }

    /**
     * Resolves the drawable named appicon by name through DrawableUtils and loads it from this
     * app's resources.
     */
    private Drawable getPortalIcon(Context context) {
        int resId = DrawableUtils.getResId(context, "drawable", "appicon");
        Drawable drawable = context.getResources().getDrawable(resId);
        return drawable;
    }

    /**
     * Returns the decoded bitmap re-encoded to bytes. Returns null when the context is null, the
     * APK path is empty or unavailable, or no matching entry decodes.
     */
    private byte[] getApkZipIcon(Context context) {
        byte[] bytes = null;
        if (context != null) {
            String sourceDir = getSourceDir(context);
            if (!TextUtils.isEmpty(sourceDir)) {
                Bitmap bitmap = zipFileRead(sourceDir, context);
                if (bitmap != null) {
                    bytes = DrawableUtils.Bitmap2Bytes(bitmap);
                }
            }
        }

        return bytes;
    }

    /**
     * The icon as the package manager loads it for this app; any lookup failure is logged and
     * gives null.
     */
    private Drawable getAppIcon(Context context) {
        Drawable drawable = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            drawable = packageInfo.applicationInfo.loadIcon(pm);

        } catch (Throwable t) {
            LoggerFactory.getTraceLogger().error(TAG, t);
        }
        return drawable;
    }

    /**
     * Scans the APK's entries in archive order and decodes the first one whose trimmed name ends
     * with appicon.png and whose name contains the screen density bucket string, so the density
     * folder in the entry's path decides the match. Returns null when nothing matches or when
     * opening or reading the archive throws.
     */
    private Bitmap zipFileRead(String sourceDir, Context context) {
        ZipFile zipFile = null;
        try {
            String densityStr = ManufacturerUtils.getScreenDensityBucket(context);
            zipFile = new ZipFile(sourceDir);
            Enumeration<ZipEntry> enumeration = (Enumeration<ZipEntry>) zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                String fileName = zipEntry.getName();
                if (fileName != null && fileName.trim().endsWith(LauncherIconMonitor.APP_ICON) && fileName.contains(densityStr)) {
                    InputStream is = zipFile.getInputStream(zipEntry);
                    return BitmapFactory.decodeStream(is);
                }
            }
        } catch (Exception e) {
            LoggerFactory.getTraceLogger().error(TAG, e);
        } finally {
            // Closing the file also closes the entry's stream, after the bitmap is decoded.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    LoggerFactory.getTraceLogger().error(TAG, e);
                }
            }
        }
        return null;
    }

    /**
     * Path of this app's installed APK, or null when the lookup throws.
     */
    public String getSourceDir(Context context) {
        String dir = null;
        try {
            dir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
        } catch (Throwable t) {
            LoggerFactory.getTraceLogger().error(TAG, t);
        }
        return dir;
    }

    /**
     * Builds launcherPackage|versionName, where the version name is read from this app's own
     * package. If that read fails, the result is the launcher package alone; a null context or an
     * empty launcher name gives null.
     */
    private static String getLauncherInfo(Context context) {
        String launcherInfo = null;
        if (context != null) {
            String launcher = ManufacturerUtils.getLauncherPackageName(context);
            if (!TextUtils.isEmpty(launcher)) {
                StringBuilder sb = new StringBuilder();
                sb.append(launcher);
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                    String versionName = packageInfo.versionName;
                    sb.append("|").append(versionName);
                } catch (Throwable t) {
                    LoggerFactory.getTraceLogger().error(TAG, t);
                }
                launcherInfo = sb.toString();
            }
        }
        return launcherInfo;
    }

    @Override
    public Bundle onProcessAliveReport(String action, Context context,
                                       long deltaElapsed, boolean firstTimeToday) {
        boolean iconIsEqual = false;
        Drawable appDraw = getAppIcon(context);
        byte[] appIconByte = DrawableUtils.Drawable2Byte(appDraw);
        byte[] portalIconByte = getApkZipIcon(context);
        String appIconMd5 = DrawableUtils.byteToMD5(appIconByte);
        String portalIconMd5 = DrawableUtils.byteToMD5(portalIconByte);

        String appIconStr = null;
        String launcherInfo = null;
        // When the hashes are equal, the icon string and launcher info stay null in the bundle.
        if (DrawableUtils.isEqualMd5(appIconMd5, portalIconMd5)) {
            LoggerFactory.getTraceLogger().info(TAG, "onProcessAliveReport, EqualMd5 appIconMd5=" + appIconMd5);
            iconIsEqual = true;
        } else {
            LoggerFactory.getTraceLogger().info(TAG, "onProcessAliveReport, not EqualMd5 appIconMd5=" + appIconMd5);

            // check md5 change
            String md5 = MonitorSPCache.getInstance().getString(APPICON_MD5, "");
            // The stored hash defaults to an empty string when none has been saved. A later report
            // with the same mismatched hash skips the encoding and leaves the icon and launcher
            // info null.
            if (!DrawableUtils.isEqualMd5(appIconMd5, md5)) {
                launcherInfo = getLauncherInfo(context);
                LoggerFactory.getTraceLogger().info(TAG, "launcherInfo = " + launcherInfo);
                appIconStr = Base64.encodeToString(appIconByte, Base64.DEFAULT);
                String showMsg = appIconStr;
                // Only the first 100 Base64 characters are logged; the full string goes into the
                // bundle.
                if (showMsg != null && showMsg.length() > 100) {
                    showMsg = showMsg.substring(0, 100);
                }
                LoggerFactory.getTraceLogger().info(TAG, "appIcon = " + showMsg);

                // save app icon md5
                MonitorSPCache.getInstance().putStringCommit(APPICON_MD5, appIconMd5);
            }
        }

        // All four keys are put on every call; null icon and launcher values mean there is nothing
        // new to report this time.
        Bundle bb = new Bundle();
        bb.putString(IS_EQUAL, String.valueOf(iconIsEqual));
        bb.putString(APPICON_MD5, appIconMd5);
        bb.putString(APPICON, appIconStr);
        bb.putString(LAUNCHER_INFO, launcherInfo);

        return bb;
    }

}
