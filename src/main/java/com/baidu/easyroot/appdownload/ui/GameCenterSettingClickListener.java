/*
 * Typed to a plain Activity so both screens can share it; it opens GameDownloadActivity on top of
 * the caller, which stays below it in the back stack.
 */
package com.baidu.easyroot.appdownload.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * The setting button of the game center and the game detail: opens the game download screen.
 */
class GameCenterSettingClickListener implements View.OnClickListener {
    private final Activity activity;

    GameCenterSettingClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, GameDownloadActivity.class));
    }
}
