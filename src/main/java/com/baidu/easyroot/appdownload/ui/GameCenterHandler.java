/*
 * Receives GameCenterLoader's results and refresh requests on the looper it is given, and acts on
 * GameCenterActivity through the activity's static helpers and fields.
 */
package com.baidu.easyroot.appdownload.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 101 reloads; 102 (loaded) shows the list, 103 (failed) the error panel; 1010 refreshes the rows.
 */
class GameCenterHandler extends Handler {
    private final GameCenterActivity activity;

    GameCenterHandler(GameCenterActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                GameCenterActivity.reload(activity);
                break;
            case 102:
                // Marked loaded before the list is shown from taskList, which the loader set
                // before posting 102.
                GameCenterActivity.markLoaded(activity);
                GameCenterActivity.showTaskList(activity);
                break;
            case 103:
                GameCenterActivity.switchToPanel(activity, activity.errorLayout);
                break;
            case 1010:
                // The adapter may not exist yet when a refresh arrives before the list was first
                // shown.
                if (activity.adapter != null) {
                    activity.adapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
