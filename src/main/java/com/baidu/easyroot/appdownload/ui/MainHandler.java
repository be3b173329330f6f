/*
 * Routes the game screen's numbered messages to the activity's static steps, one at a time, on the
 * looper it is given. A load runs 1005 to read the app list; 1003 then requests the game list, and
 * 2001 resets its retries, marks the data loaded and shows it. Failures 1004 and 2002 go to their
 * retry steps. Message codes not listed are ignored.
 */
package com.baidu.easyroot.appdownload.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The game download screen's steps: 1005 reads the app list (1003 read, 1004 failed), 1006 the
 * game list (2001 read, 2002 failed); 1010 refreshes the rows.
 */
class MainHandler extends Handler {
    private final GameDownloadActivity activity;

    MainHandler(GameDownloadActivity activity, Looper looper) {
        // Passing the looper ties handleMessage to that looper's thread.
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1005:
                GameDownloadActivity.startAppListTask(activity);
                break;
            case 1003:
                // The app list was read, so its retry count starts fresh before the game list is
                // requested.
                GameDownloadActivity.resetListRetries(activity);
                GameDownloadActivity.requestGameList(activity);
                break;
            case 1004:
                GameDownloadActivity.retryAppList(activity);
                break;
            case 1006:
                GameDownloadActivity.refreshGames(activity);
                break;
            case 2001:
                GameDownloadActivity.resetGameRetries(activity);
                // Marks the data loaded before showGames puts it on screen.
                GameDownloadActivity.markDataLoaded(activity);
                GameDownloadActivity.showGames(activity);
                break;
            case 2002:
                GameDownloadActivity.retryGameList(activity);
                break;
            case 1010:
                GameDownloadActivity.notifyListChanged(activity);
                break;
        }
    }
}
