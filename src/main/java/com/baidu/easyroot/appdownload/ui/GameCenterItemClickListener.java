/*
 * The detail screen finds its game through the application's selected app, not through the intent,
 * so the selection is set before that screen starts; position is taken as an index into taskList.
 */
package com.baidu.easyroot.appdownload.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.easyroot.OneKeyRootApplication;
import com.baidu.easyroot.appdownload.AppInfo;

/**
 * A game center row: selects its game and opens the game detail.
 */
class GameCenterItemClickListener implements AdapterView.OnItemClickListener {
    private final GameCenterActivity activity;

    GameCenterItemClickListener(GameCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        OneKeyRootApplication.getInstance().setSelectedApp((AppInfo) activity.taskList.get(position));
        activity.startActivity(new Intent(activity, AppSpecificActivity.class));
    }
}
