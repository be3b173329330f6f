/*
 * Moves the reload onto the main thread with runOnUiThread. There it re-reads the list, sorts it
 * only if the read succeeded, and always sends 1010, which MainHandler turns into
 * notifyListChanged.
 */
package com.baidu.easyroot.appdownload.ui;

import java.util.Collections;

/**
 * Re-reads the file "apps", so installs made while the screen was away show, then posts 1010. The
 * list is re-read on the main thread, as the shown rows read it there.
 */
class ReloadTask implements Runnable {
    private final GameDownloadActivity activity;

    ReloadTask(GameDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameDownloadActivity.readAppList(activity, "apps")) {
                    // If the read fails, the list keeps its old order; 1010 is sent either way, so
                    // the rows still refresh.
                    Collections.sort(activity.appList, activity.comparator);
                }
                activity.handler.sendEmptyMessage(1010);
            }
        });
    }
}
