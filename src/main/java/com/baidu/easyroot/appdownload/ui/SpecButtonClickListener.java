/*
 * Passes the detail screen's task to the download manager for its current state, then relabels the
 * button at once, without waiting for a 1052 message.
 */
package com.baidu.easyroot.appdownload.ui;

import android.view.View;

/**
 * The app button: the manager's action for the task's state.
 */
class SpecButtonClickListener implements View.OnClickListener {
    private final AppDownloadSpecActivity activity;

    SpecButtonClickListener(AppDownloadSpecActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.downloadManager.onAppButton(activity.task);
        activity.updateButton();
    }
}
