package com.baidu.easyroot.appdownload.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.easyroot.R;
import com.baidu.easyroot.appdownload.AppStatusListener;
import com.baidu.easyroot.appdownload.DownloadManager;
import com.baidu.mobstat.StatActivity;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Game list screen; exactly one of the progress, error or list panels is visible at a time.
 */
public class GameCenterActivity extends StatActivity implements AppStatusListener {

    private DownloadManager downloadManager;

    private TextView titleText;
    private Button settingButton;

    ListView listView;
    LinearLayout progressLayout;
    LinearLayout errorLayout;
    private Button retryButton;

    ViewGroup mainLayout;

    ArrayList taskList;

    Handler handler;

    private ArrayList tasks = new ArrayList();
    private ArrayList filteredTasks = new ArrayList();

    boolean loaded = false;
    TaskListAdapter adapter;

    /**
     * Hides all three panels first, so showing one never leaves another on screen.
     */
    private void showPanel(View panel) {
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        panel.setVisibility(View.VISIBLE);
    }

    /**
     * Static entry point to the private showPanel.
     */
    static void switchToPanel(GameCenterActivity activity, View view) {
        activity.showPanel(view);
    }

    /**
     * Always returns true.
     */
    static boolean markLoaded(GameCenterActivity activity) {
        activity.loaded = true;
        return true;
    }

    static void showTaskList(GameCenterActivity activity) {
        activity.showPanel(activity.listView);
        activity.listView.setEnabled(true);
        // Builds a new adapter over taskList on every call.
        activity.adapter = new TaskListAdapter(activity, activity.taskList, activity.mainLayout);
        activity.listView.setAdapter(activity.adapter);
        activity.listView.setOnItemClickListener(new GameCenterItemClickListener(activity));
    }

    /**
     * Clears loaded and runs GameCenterLoader on a new thread, keeping loading off the main
     * thread.
     */
    static void reload(GameCenterActivity activity) {
        activity.loaded = false;
        new Thread(new GameCenterLoader(activity)).start();
    }

    @Override
    public final void onTaskUpdate(int state) {
        // Removing before sending keeps at most one pending 1010, so a burst of updates gives one
        // refresh.
        handler.removeMessages(1010);
        handler.sendEmptyMessage(1010);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public final Comparator comparator = new GameComparator(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE | Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gamecenter_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title1);

        titleText = (TextView) this.findViewById(R.id.left_title_text);
        titleText.setText(R.string.game_center);
        View backView = findViewById(R.id.back_area);
        backView.setOnClickListener(new BackClickListener(this));

        settingButton = (Button) findViewById(R.id.setting_btn_id);
        settingButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(new GameCenterSettingClickListener(this));

        mainLayout = (ViewGroup) this.findViewById(R.id.gamecenter_mainlayout);
        this.progressLayout = (LinearLayout) this.findViewById(R.id.appdownload_progressbar);
        this.listView = (ListView) this.findViewById(R.id.appdownload_listview);
        this.errorLayout = (LinearLayout) findViewById(R.id.appdownload_error);
        retryButton = (Button) findViewById(R.id.appdownload_retry);

        retryButton.setOnClickListener(new GameCenterRetryClickListener(this));

        // The screen starts on the progress panel until loading finishes.
        showPanel(progressLayout);

        this.downloadManager = DownloadManager.getInstance(this);
        this.handler = new GameCenterHandler(this, this.getMainLooper());

        // The handler must exist before this first message is posted.
        handler.sendEmptyMessage(101);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paired with addListener in onResume, so updates arrive only while the screen is resumed.
        downloadManager.removeListener(this);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        downloadManager.addListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
