/*
 * Runs off the main thread for GameCenterActivity. It takes the game list the application caches,
 * or builds that list once from the market's JSON, then sorts a copy into taskList and posts the
 * outcome to the activity's handler. Built entries reuse DownloadManager's AppInfo objects, so a
 * row shows a running download's progress as the transfer thread changes it.
 */
package com.baidu.easyroot.appdownload.ui;

import com.baidu.easyroot.OneKeyRootApplication;
import com.baidu.easyroot.appdownload.AppInfo;
import com.baidu.easyroot.appdownload.DownloadManager;
import com.baidu.easyroot.appdownload.DownloadTask;
import com.baidu.easyroot.appdownload.ResourceDownloader;
import com.baidu.easyroot.utils.AppUtils;
import com.baidu.easyroot.utils.PackageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Takes the application's game list, fetching it from the market while there is none, and posts
 * 102 with taskList sorted, or 103 when it can't be had.
 */
class GameCenterLoader implements Runnable {
    private final GameCenterActivity activity;

    GameCenterLoader(GameCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        OneKeyRootApplication app = OneKeyRootApplication.getInstance();
        ArrayList games = app.getGameList();
        if (games == null) {
            games = fetchGames();
            // A failed fetch stores null, so the next run fetches again.
            app.setGameList(games);
        }
        if (games == null) {
            activity.handler.sendEmptyMessage(103);
            return;
        }
        // Sorting a copy leaves the cached list in the order it was fetched.
        ArrayList sorted = new ArrayList(games);
        Collections.sort(sorted, activity.comparator);
        activity.taskList = sorted;
        activity.handler.sendEmptyMessage(102);
    }

    /**
     * The games not installed, each the manager's task where it has one for that URL; null when
     * the list can't be read.
     */
    private ArrayList fetchGames() {
        File dir = activity.getFilesDir();
        // The result is ignored: a failed fetch falls back on the file from an earlier run, and no
        // file at all ends in null.
        ResourceDownloader.download("http://market.example/yunying/resources?id=7", dir.getAbsolutePath(), "games");
        DownloadManager manager = DownloadManager.getInstance(activity);
        try {
            JSONArray apps = new JSONObject(new String(Files.readAllBytes(new File(dir, "games").toPath()), "UTF-8"))
                    .getJSONArray("apps");
            ArrayList games = new ArrayList();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                // optString gives an empty string for a missing key; installed games are left out.
                if (PackageUtils.isInstalled(activity, app.optString("packagename"))) {
                    continue;
                }
                DownloadTask task = manager.findTask(app.optString("downloadurl"));
                // The task's own AppInfo is refreshed with the market data, so the row and the
                // download share one object.
                AppInfo item = task != null ? task.getAppInfo() : new AppInfo();
                item.setName(app.optString("sname"));
                item.setPackageName(app.optString("packagename"));
                item.setDownloadUrl(app.optString("downloadurl"));
                item.setDocId(app.optString("docid"));
                item.setSize(AppUtils.formatSize(app.optLong("packagesize")));
                item.setDescription(app.optString("description"));
                item.setIconUrl(app.optString("icon"));
                if (task == null) {
                    // A known task keeps the directory stored with it.
                    item.setDownloadDir(DownloadManager.getDownloadDir());
                }
                // e.g. a paused task (5) whose package file was deleted goes back to 0.
                item.refreshState();
                games.add(item);
            }
            return games;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
