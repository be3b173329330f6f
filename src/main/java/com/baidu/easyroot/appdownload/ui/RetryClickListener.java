/*
 * Clears the refreshing flag and both retry counts, shows the progress view, and only then asks
 * for the app list again. The resets come first, so the new run starts with its full number of
 * tries.
 */
package com.baidu.easyroot.appdownload.ui;

import android.view.View;

/**
 * The error panel's retry: starts over from the app list, with fresh tries.
 */
class RetryClickListener implements View.OnClickListener {
    private final GameDownloadActivity activity;

    RetryClickListener(GameDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        GameDownloadActivity.clearRefreshing(activity);
        GameDownloadActivity.resetListRetries(activity);
        GameDownloadActivity.resetGameRetries(activity);
        GameDownloadActivity.displayView(activity, activity.progressLayout);
        GameDownloadActivity.requestAppList(activity);
    }
}
