/*
 * Orders the game list so rows in state 9 fall below all others, and rows within the same group
 * follow case-insensitive name order.
 */
package com.baidu.easyroot.appdownload.ui;

import android.content.Context;

import com.baidu.easyroot.appdownload.AppInfo;

import java.util.Comparator;

/**
 * Orders games not installed before installed ones (state 9, as reading the list sets it), then by
 * name.
 */
class GameComparator implements Comparator {
    GameComparator(Context context) {
    }

    @Override
    public int compare(Object a, Object b) {
        AppInfo first = (AppInfo) a;
        AppInfo second = (AppInfo) b;
        boolean firstInstalled = first.getState() == 9;
        boolean secondInstalled = second.getState() == 9;
        if (firstInstalled != secondInstalled) {
            // A positive result puts first after second, so an installed game always sorts below
            // an uninstalled one, whatever the names.
            return firstInstalled ? 1 : -1;
        }
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
