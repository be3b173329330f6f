/*
 * Runs off the main thread for GameDownloadActivity and reports back only through its handler.
 */
package com.baidu.easyroot.appdownload.ui;

import com.baidu.easyroot.appdownload.ResourceDownloader;

import java.util.Collections;

/**
 * Fetches the games resource into the file "apps" and reads it into appList, sorted; posts 1003 when
 * read, 1004 when not.
 */
class AppListTask implements Runnable {
    private final GameDownloadActivity activity;

    AppListTask(GameDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The result is ignored: when the fetch fails, an "apps" file saved by an earlier run is
        // read instead.
        ResourceDownloader.download("http://market.example/yunying/resources?id=7",
                activity.getFilesDir().getAbsolutePath(), "apps");
        boolean read = GameDownloadActivity.readAppList(activity, "apps");
        if (read) {
            // Sorted here on the worker thread, before the message lets the screen use the list.
            Collections.sort(activity.appList, activity.comparator);
        }
        activity.handler.sendEmptyMessage(read ? 1003 : 1004);
    }
}
