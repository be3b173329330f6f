/*
 * Shows a screen of downloadable games and keeps each entry's download state in step with what is
 * actually installed on the device. Game data comes from a JSON resource that fetchGames downloads
 * into the app's files directory. loadGameList and loadAppList parse it into AppInfo items and
 * reuse download tasks that DownloadManager already holds. A Handler on the main looper carries
 * the steps between background threads and the UI by message id. The static helpers let the
 * handler, worker tasks and listeners in this package drive that flow. Progress, error and list
 * views share one slot, and exactly one of them is shown at a time.
 */
package com.baidu.easyroot.appdownload.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.easyroot.OneKeyRootApplication;
import com.baidu.easyroot.R;
import com.baidu.easyroot.appdownload.AppIconLoader;
import com.baidu.easyroot.appdownload.AppInfo;
import com.baidu.easyroot.appdownload.AppStatusListener;
import com.baidu.easyroot.appdownload.DownloadDatabase;
import com.baidu.easyroot.appdownload.DownloadManager;
import com.baidu.easyroot.appdownload.DownloadTask;
import com.baidu.easyroot.appdownload.ResourceDownloader;
import com.baidu.easyroot.utils.AppUtils;
import com.baidu.easyroot.utils.PackageUtils;
import com.baidu.easyroot.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameDownloadActivity extends Activity implements AppStatusListener{
    /**
     * Button captions loaded from resources in onCreate; they are static, so every instance shares
     * the values set by the latest onCreate.
     */
    static String labelDownload;
    static String labelPause;
    static String labelContinue;
    static String labelStart;
    static String labelWait;
    private static String labelInstall;
    static String labelInstalling;
    static String labelRetry;
    static String labelInstallError;
    private static String labelDownloadError;

    /**
     * Created in onCreate before any message is posted, so handler code and worker threads can
     * rely on them.
     */
    DownloadManager downloadManager;
    AppIconLoader iconLoader;
    Handler handler;

    /**
     * Raw list of AppInfo filled by loadAppList; it is cleared at the start of each load, so it
     * only ever holds the result of the last parse.
     */
    ArrayList appList = new ArrayList();
    /**
     * Holds only games whose package is not installed; fetchGames hands it to the application
     * object when it is non-empty.
     */
    private ArrayList gameList = new ArrayList();
    /**
     * Field names read from each object inside the top-level "apps" array of the downloaded JSON.
     */
    private String keyApps = "apps";
    private String keyName = "sname";
    private String keyDownloadUrl = "downloadurl";
    private String keyDocId = "docid";
    private String keyPackageName = "packagename";
    private String keyPackageSize = "packagesize";
    private String keyDescription = "description";
    private String keyIcon = "icon";

    /**
     * Attempts allowed per list before the error view is shown; the reset helpers set them back to
     * 3.
     */
    int listRetries = 3;
    int gameRetries = 3;
    /**
     * Volatile because worker threads and the main thread both read it; it stops refreshGames from
     * starting a second concurrent load.
     */
    volatile boolean refreshing = false;
    volatile boolean active = true;
    /**
     * Set through markDataLoaded; onResume only starts a reload after it has been set.
     */
    boolean dataLoaded = false;

    PingTitleListView listView;
    GameListAdapter adapter;

    LinearLayout progressLayout;
    private LinearLayout errorLayout;
    private TextView titleText;
    private Button retryButton;

    public final Comparator comparator = new GameComparator(this);

    /**
     * Hides the progress, error and list views and then shows the given one, so the argument
     * should be one of those three to keep exactly one visible.
     */
    private void showView(View view) {
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        view.setVisibility(View.VISIBLE);
    }

    /**
     * On success builds a fresh adapter over the list and shows it; on failure shows the error
     * layout with its retry button.
     */
    private void showList(boolean success) {
        if (success) {
            showView(listView);

            listView.setEnabled(true);

            // Inflated without attaching (false), so the list view can own it as the pinned
            // header.
            View header = getLayoutInflater().inflate(
                    R.layout.appdownload_listview_itemheader, listView, false);
            listView.setPinnedHeaderView(header);

            // A new adapter is made on every successful load, and it also serves as the scroll
            // listener, presumably to move the pinned header.
            adapter = new GameListAdapter(this, this);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(adapter);

        } else {
            showView(errorLayout);
        }
    }

    /**
     * Parses the downloaded file into appList, matching each entry against existing download tasks
     * and correcting its state against the installed packages. Returns false on any exception,
     * including a missing file or malformed JSON. An empty file returns true and leaves appList
     * empty.
     */
    private boolean loadAppList(String fileName) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        StringBuffer strbuffer = new StringBuffer();
        // Cleared before the try, so a failed parse leaves an empty or partly filled list.
        appList.clear();

        try {
            File f = new File(getFilesDir(), fileName);
            inputStream = new FileInputStream(f);
            reader = new BufferedReader(new InputStreamReader(inputStream,
                            "utf-8"));

            final char[] buffer = new char[1024];
            int len;
            // read returns -1 at end of stream, so the loop stops there; a 1024-char buffer is
            // appended chunk by chunk.
            while ((len = reader.read(buffer)) > 0) {
                strbuffer.append(new String(buffer, 0, len));
            }
            final String jsonData = strbuffer.toString();
            if (null != jsonData && 0 != jsonData.length()) {
                String content = null;

                // The UTF-8 reader keeps a leading byte-order mark as U+FEFF, and JSONObject would
                // reject it, so it is dropped first.
                if (jsonData.startsWith("\uFEFF")) {
                    content = jsonData.substring(1);
                } else {
                    content = jsonData;
                }

                JSONObject json = new JSONObject(content);
                // If "apps" is absent, optJSONArray returns null and the length() call throws,
                // which the generic catch turns into a false result.
                JSONArray jsonAppList = json.optJSONArray(keyApps);
                final int count = jsonAppList.length();
                for (int i = 0; i < count; i++) {
                    final JSONObject app = jsonAppList.optJSONObject(i);

                    AppInfo item = new AppInfo();
                    // Match by name first; a task found by name is reused only if a task also
                    // exists for the entry's current download URL.
                    DownloadTask existingTask = downloadManager.findTaskByName(app.optString(keyName));
                    boolean isAdd = false;

                    if (null != existingTask) {
                        String appDownloadUrl =
                            app.optString(keyDownloadUrl);

                        DownloadTask urlTask = downloadManager.findTask(appDownloadUrl);

                        // A name match whose URL no longer has a task means the download link
                        // changed, so the old task is removed and a fresh AppInfo is built below.
                        if (null == urlTask) {
                            if (null != existingTask) {
                                downloadManager.removeTask(existingTask);
                            }
                            isAdd = true;
                        } else {
                            // The task's own AppInfo is reused so progress and state carry over;
                            // only the descriptive fields are refreshed from the JSON.
                            item = existingTask.getAppInfo();
                            item.setTag(null);
                            item.setDocId(
                                    app.optString(keyDocId));
                            item.setPackageName(
                                    app.optString(keyPackageName));
                            item.setSize(
                                    AppUtils.formatSize(app.optLong(
                                            keyPackageSize)));
                            item.setDescription(
                                    app.optString(keyDescription));

                            item.refreshState();
                        }
                    } else {
                        isAdd = true;
                    }

                    // Fresh entries get every field from the JSON, and their download directory is
                    // taken from DownloadManager.
                    if (isAdd) {
                        item.setTag(null);
                        item.setSize(
                                AppUtils.formatSize(app.optLong(keyPackageSize)));
                        item.setDocId(
                                app.optString(keyDocId));
                        item.setName(
                                app.optString(keyName));
                        item.setPackageName(app.optString(keyPackageName));
                        item.setDescription(
                                app.optString(keyDescription));
                        item.setDownloadUrl(
                                app.optString(keyDownloadUrl));
                        item.setIconUrl(
                                app.optString(keyIcon));
                        item.refreshState();
                        item.setDownloadDir(DownloadManager.getDownloadDir());
                    }

                    // Three reconciliations against the device follow. An item in state 9 whose
                    // package is gone goes back to 0, and its APK and task are dropped. An item in
                    // state 7 that is not installed moves to 8 unless its install state is 2. Any
                    // other item whose package is installed is forced to 9.
                    if (item.getState() == 9
                            && !PackageUtils.isInstalled(
                                    this, item.getPackageName())) {
                        item.setState(0);
                        File apkfile =
                            new File(item.getDownloadDir(),
                                    item.getFileName());
                        if (apkfile.exists()) {
                            apkfile.delete();
                        }

                        downloadManager.removeTask(existingTask);
                    } else if (item.getState() == 7
                            && !PackageUtils.isInstalled(
                                    this, item.getPackageName())){
                        // Only a task-backed item is written back to DownloadDatabase; a freshly
                        // built item has no stored record to update.
                        if (item.getInstallState() != 2) {
                            item.setState(8);
                            if (existingTask != null) {
                                DownloadDatabase.getInstance(this).update(item);
                            }
                        }
                    } else if (item.getState() != 9
                            && PackageUtils.isInstalled(
                                    this, item.getPackageName())) {
                        // For example, an item in state 5 whose package the user installed
                        // elsewhere becomes 9 here, and its downloaded APK is deleted.
                        item.setState(9);
                        File apkfile =
                            new File(item.getDownloadDir(),
                                    item.getFileName());
                        if (apkfile.exists()) {
                            apkfile.delete();
                            // The installed notice is sent only when an APK file was actually
                            // found and deleted, so items with no local file stay silent.
                            AppUtils.notifyInstalled(this,
                                    item.getDocId(),
                                    item.getPackageName(),
                                    item.getName());
                        }

                        if (existingTask != null) {
                            DownloadDatabase.getInstance(this).update(item);
                        }

                    }

                    // Every parsed entry is kept, installed or not; contrast loadGameList, which
                    // filters installed packages out.
                    appList.add(item);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            // Any failure yields false, which callers treat as a reason to retry or to show the
            // error view.
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing the reader also closes the wrapped stream; the second close is a harmless
            // repeat.
            try {
                if (reader != null) {
                    reader.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached with true even when the file was empty and nothing was parsed.
        return true;
    }

    /**
     * Removing pending copies first means repeated requests collapse into one queued message.
     */
    private void postMessage(int msgId) {
        handler.removeMessages(msgId);
        handler.sendEmptyMessage(msgId);
    }

    /**
     * Same parse and task matching as loadAppList, but it neither clears tags nor changes states;
     * it only collects entries whose package is not installed.
     */
    private boolean loadGameList(String fileName) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        StringBuffer strbuffer = new StringBuffer();
        gameList.clear();

        try {
            File f = new File(getFilesDir(), fileName);
            inputStream = new FileInputStream(f);
            reader = new BufferedReader(new InputStreamReader(inputStream,
                            "utf-8"));

            final char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) > 0) {
                strbuffer.append(new String(buffer, 0, len));
            }
            final String jsonData = strbuffer.toString();
            if (null != jsonData && 0 != jsonData.length()) {
                String content = null;

                if (jsonData.startsWith("\uFEFF")) {
                    content = jsonData.substring(1);
                } else {
                    content = jsonData;
                }

                JSONObject json = new JSONObject(content);
                JSONArray jsonAppList = json.optJSONArray(keyApps);
                final int count = jsonAppList.length();
                for (int i = 0; i < count; i++) {
                    final JSONObject app = jsonAppList.optJSONObject(i);

                    AppInfo item = new AppInfo();
                    DownloadTask existingTask = downloadManager.findTaskByName(app.optString(keyName));
                    boolean isAdd = false;

                    if (null != existingTask) {
                        String appDownloadUrl =
                            app.optString(keyDownloadUrl);

                        DownloadTask urlTask = downloadManager.findTask(appDownloadUrl);

                        if (null == urlTask) {
                            if (null != existingTask) {
                                downloadManager.removeTask(existingTask);
                            }
                            isAdd = true;
                        } else {
                            item = existingTask.getAppInfo();
                            item.setDocId(
                                    app.optString(keyDocId));
                            item.setPackageName(
                                    app.optString(keyPackageName));
                            item.setSize(
                                    AppUtils.formatSize(app.optLong(
                                            keyPackageSize)));
                            item.setDescription(
                                    app.optString(keyDescription));

                            item.refreshState();
                        }
                    } else {
                        isAdd = true;
                    }

                    if (isAdd) {
                        item.setSize(
                                AppUtils.formatSize(app.optLong(keyPackageSize)));
                        item.setDocId(
                                app.optString(keyDocId));
                        item.setName(
                                app.optString(keyName));
                        item.setPackageName(app.optString(keyPackageName));
                        item.setDescription(
                                app.optString(keyDescription));
                        item.setDownloadUrl(
                                app.optString(keyDownloadUrl));
                        item.setIconUrl(
                                app.optString(keyIcon));
                        item.refreshState();
                        item.setDownloadDir(DownloadManager.getDownloadDir());
                    }

                    // Installed games are left out, so gameList may be empty even when the JSON
                    // had entries.
                    if (!PackageUtils.isInstalled(this, item.getPackageName())) {
                        gameList.add(item);
                    }
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Like postMessage, but the message is delivered after one second; the retry helpers use this
     * to space out attempts.
     */
    final void postMessageDelayed(int msgId) {
        handler.removeMessages(msgId);
        handler.sendEmptyMessageDelayed(msgId, 1000L);
    }

    /**
     * Synchronized so two worker threads cannot download and parse into the shared gameList at the
     * same time. Sends 2001 on a non-empty result and 2002 otherwise, each after clearing any
     * pending copy.
     */
    final synchronized void fetchGames() {
        // Saves the response as a file named "games" in the files directory, the name loadGameList
        // reads back.
        ResourceDownloader.download("http://market.example/yunying/resources?id=7",
                    this.getFilesDir().getAbsolutePath(), "games");
        // An empty list counts as failure here, so a user with every game installed receives 2002.
        if (loadGameList("games")
                && gameList.size() > 0) {
            ((OneKeyRootApplication)getApplicationContext()).setGameList(gameList);
            handler.removeMessages(2001);
            handler.sendEmptyMessage(2001);
        } else {
            handler.removeMessages(2002);
            handler.sendEmptyMessage(2002);
        }
    }

    // Package-level entry points into this activity's state.

    static void displayView(GameDownloadActivity activity, View view) {
        activity.showView(view);
    }

    static boolean readAppList(GameDownloadActivity activity, String fileName) {
        return activity.loadAppList(fileName);
    }

    /**
     * Returns the new count, so callers can use the assignment as a value.
     */
    static int resetListRetries(GameDownloadActivity activity) {
        activity.listRetries = 3;
        return 3;
    }

    static int resetGameRetries(GameDownloadActivity activity) {
        activity.gameRetries = 3;
        return 3;
    }

    /**
     * Returns the new flag value, false.
     */
    static boolean clearRefreshing(GameDownloadActivity activity) {
        activity.refreshing = false;
        return false;
    }

    static void requestAppList(GameDownloadActivity activity) {
        activity.postMessage(1005);
    }

    static void startAppListTask(GameDownloadActivity activity) {
        new Thread(new AppListTask(activity)).start();
    }

    static void retryAppList(GameDownloadActivity activity) {
        // Pre-decrement from 3: the first two failures schedule a retry one second later (3 to 2,
        // 2 to 1), and the third reaches 0 and shows the error view.
        if (--activity.listRetries != 0) {
            activity.postMessageDelayed(1005);
        } else {
            activity.showList(false);
        }
    }

    static void requestGameList(GameDownloadActivity activity) {
        activity.postMessage(1006);
    }

    /**
     * Runs only when no load is in progress. It hides and disables the list and drops the adapter,
     * so notifyListChanged does nothing until the new list is shown.
     */
    static void refreshGames(GameDownloadActivity activity) {
        if (!activity.refreshing) {
            activity.refreshing = true;
            activity.listView.setEnabled(false);
            activity.listView.setVisibility(View.GONE);
            activity.adapter = null;
            // With no network the error view is shown at once and no worker thread is started.
            if (!AppUtils.isNetworkAvailable(activity)) {
                activity.showList(false);
            } else {
                new Thread(new GameListTask(activity)).start();
            }
        }
    }

    /**
     * Clears the in-progress flag before building the list, so a later refresh can start.
     */
    static void showGames(GameDownloadActivity activity) {
        activity.refreshing = false;
        activity.showList(true);
    }

    /**
     * Unlike retryAppList, this also clears the refreshing flag, so a retry can pass the guard in
     * refreshGames.
     */
    static void retryGameList(GameDownloadActivity activity) {
        activity.refreshing = false;
        if (--activity.gameRetries != 0) {
            activity.postMessageDelayed(1006);
        } else {
            activity.showList(false);
        }
    }

    /**
     * Null while a refresh is running or before the first successful load.
     */
    static void notifyListChanged(GameDownloadActivity activity) {
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }

    static void startReloadTask(GameDownloadActivity activity) {
        new Thread(new ReloadTask(activity)).start();
    }

    static boolean markDataLoaded(GameDownloadActivity activity) {
        activity.dataLoaded = true;
        return true;
    }

    /**
     * Each download task update is collapsed into one pending 1010 message, and the handler
     * processes it on the main thread.
     */
    @Override
    public final void onTaskUpdate(int state) {
        handler.removeMessages(1010);
        handler.sendEmptyMessage(1010);
    }

    /**
     * The order matters: the handler and downloadManager must exist before message 1005 is posted
     * and before this activity registers as a listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A custom title has to be requested before setContentView, or Android throws when content
        // is set.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.appdownload_subactivity);

        // Fills the custom title area with the title2 layout, whose text view is then given the
        // screen title.
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title2);
        titleText = (TextView) this.findViewById(R.id.left_title_text);
        titleText.setText(R.string.game_setting);

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_area);
        backLayout.setOnClickListener(new BackClickListener(this));

        // Bound to the main looper, so messages sent from worker threads are handled on the UI
        // thread.
        handler = new MainHandler(this, getMainLooper());
        downloadManager = DownloadManager.getInstance(getApplicationContext());
        // Icons are cached on external storage when that directory can be created; otherwise the
        // app's private cache directory is used.
        File cacheDir = new File(StorageUtils.getStorageRoot(), "example/root/appicon");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            cacheDir = getCacheDir();
        }
        iconLoader = new AppIconLoader(BitmapFactory
                .decodeResource(getResources(),
                        R.drawable.ic_root_loading_app), cacheDir.getAbsolutePath());

        Resources res = getResources();
        labelDownload = res.getString(R.string.btn_download);
        labelPause = res.getString(R.string.btn_pause);
        labelContinue = res.getString(R.string.btn_continue);
        labelStart = res.getString(R.string.btn_start);
        labelWait = res.getString(R.string.btn_wait);
        labelInstall = res.getString(R.string.btn_install);
        labelInstalling = res.getString(R.string.btn_installing);
        labelRetry = res.getString(R.string.btn_retry);
        labelInstallError = res.getString(R.string.btn_error_install);
        labelDownloadError = res.getString(R.string.btn_error_download);

        progressLayout = (LinearLayout) findViewById(R.id.appdownload_progressbar);
        listView = (PingTitleListView) findViewById(R.id.appdownload_listview);
        errorLayout = (LinearLayout) findViewById(R.id.appdownload_error);
        retryButton = (Button) findViewById(R.id.appdownload_retry);
        retryButton.setOnClickListener(new RetryClickListener(this));
        // The progress view shows until the first load finishes or fails.
        showView(progressLayout);

        // Starts the first list load through the handler rather than directly, so it uses the same
        // path as retries.
        postMessage(1005);

        // Registered last, so task updates are only delivered once the views and handler are
        // ready.
        downloadManager.addListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the activity goes away, so DownloadManager does not keep posting
        // updates to a destroyed screen.
        downloadManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the list once it has loaded, so installs made while this screen was away show.
        if (dataLoaded) {
            startReloadTask(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
