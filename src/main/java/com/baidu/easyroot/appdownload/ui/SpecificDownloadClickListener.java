/*
 * Passes this detail screen's task to the download manager for its current state, then relabels
 * the button at once, without waiting for a 1052 message.
 */
package com.baidu.easyroot.appdownload.ui;

import android.view.View;

/**
 * The app button: the manager's action for the task's state.
 */
class SpecificDownloadClickListener implements View.OnClickListener {
    private final AppSpecificActivity activity;

    SpecificDownloadClickListener(AppSpecificActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.downloadManager.onAppButton(activity.task);
        activity.updateButton();
    }
}
