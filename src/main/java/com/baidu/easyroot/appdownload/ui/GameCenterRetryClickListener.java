/*
 * Switches to the progress panel before reloading, so the error panel is replaced while the next
 * attempt runs.
 */
package com.baidu.easyroot.appdownload.ui;

import android.view.View;

/**
 * The error panel's retry: shows the progress panel and loads again.
 */
class GameCenterRetryClickListener implements View.OnClickListener {
    private final GameCenterActivity activity;

    GameCenterRetryClickListener(GameCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        GameCenterActivity.switchToPanel(activity, activity.progressLayout);
        GameCenterActivity.reload(activity);
    }
}
