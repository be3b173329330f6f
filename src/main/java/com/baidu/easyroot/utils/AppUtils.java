/*
 * Static helpers shared across the app: an empty-string test, size formatting, a network check and
 * the notification shown when an app is installed.
 */
package com.baidu.easyroot.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.easyroot.R;

import java.util.Locale;

public class AppUtils {
    public static boolean isEmpty(String s) {
        // Both null and "" count as empty; a string of spaces does not.
        return s == null || s.length() == 0;
    }

    /**
     * Sizes of a megabyte or more in MB, smaller ones in KB, one decimal each: "1.5 MB".
     */
    public static String formatSize(long size) {
        // For example, 1572864 bytes is at least 1048576, so 1572864 / 1048576 gives "1.5 MB", and
        // 1536 bytes gives "1.5 KB". 1048575 bytes stays in KB but rounds to "1024.0 KB".
        // Locale.US keeps the decimal point a dot in every locale.
        if (size >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.1f KB", size / 1024f);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the user that the app is installed; tapping the notification starts it.
     */
    public static void notifyInstalled(Context context, String docId, String packageName, String name) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_root_loading_app)
                .setContentTitle(name)
                .setContentText(context.getString(R.string.app_installed))
                .setAutoCancel(true);
        // Null when the package has no launch activity; the notification then has no tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tagged with the package name and id 0, so a repeat for the same package replaces its
        // notification, while different packages each get their own.
        nm.notify(packageName, 0, builder.build());
    }
}
