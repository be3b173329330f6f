/*
 * Keeps the running Application in a static field, set in onCreate, and holds the state that the
 * screens share through it: the plugin list parsed lazily from a raw JSON resource, the game list
 * the game center caches, and the app picked for the detail screen. getInstance returns null until
 * onCreate has run.
 */
package com.baidu.easyroot;

import android.app.Application;

import com.baidu.easyroot.appdownload.AppInfo;
import com.baidu.easyroot.plugin.PluginInfo;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class OneKeyRootApplication extends Application {
    private static OneKeyRootApplication instance;

    private ArrayList plugins;
    private ArrayList gameList;
    private AppInfo selectedApp;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static OneKeyRootApplication getInstance() {
        return instance;
    }

    /**
     * The plugin list of res/raw/plugins.json, parsed once it parses; null when it does not.
     */
    public synchronized ArrayList getPlugins() {
        // A failed read or parse leaves plugins null, so each later call tries again.
        if (plugins == null) {
            try {
                InputStream in = getResources().openRawResource(R.raw.plugins);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                JSONArray json = new JSONArray(bytes.toString("UTF-8"));
                ArrayList list = new ArrayList();
                for (int i = 0; i < json.length(); i++) {
                    list.add(new PluginInfo(json.getJSONObject(i)));
                }
                // Assigned only after every entry has parsed, so a half-built list is never kept.
                plugins = list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return plugins;
    }

    public ArrayList getGameList() {
        return gameList;
    }

    public void setGameList(ArrayList gameList) {
        this.gameList = gameList;
    }

    public AppInfo getSelectedApp() {
        return selectedApp;
    }

    public void setSelectedApp(AppInfo selectedApp) {
        this.selectedApp = selectedApp;
    }
}
