package com.baidu.easyroot.appdownload.ui;

import android.content.Context;

import com.baidu.easyroot.appdownload.AppInfo;
import com.baidu.easyroot.utils.PackageUtils;

import java.util.Comparator;

/**
 * Orders games not installed before installed ones, then by name.
 */
class GameComparator implements Comparator {
    private final Context context;

    GameComparator(Context context) {
        this.context = context;
    }

    @Override
    public int compare(Object a, Object b) {
        AppInfo first = (AppInfo) a;
        AppInfo second = (AppInfo) b;
        boolean firstInstalled = PackageUtils.isInstalled(context, first.getPackageName());
        boolean secondInstalled = PackageUtils.isInstalled(context, second.getPackageName());
        if (firstInstalled != secondInstalled) {
            return firstInstalled ? 1 : -1;
        }
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
