package com.baidu.easyroot.appdownload.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.easyroot.OneKeyRootApplication;
import com.baidu.easyroot.R;
import com.baidu.easyroot.appdownload.AppIconLoader;
import com.baidu.easyroot.appdownload.AppInfo;
import com.baidu.easyroot.appdownload.AppStatusListener;
import com.baidu.easyroot.appdownload.DownloadDatabase;
import com.baidu.easyroot.appdownload.DownloadManager;
import com.baidu.easyroot.plugin.PluginInfo;
import com.baidu.easyroot.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Detail screen for the plugin named by the pluginid extra; it closes itself when that plugin
 * cannot be found.
 */
public class AppDownloadSpecActivity extends Activity implements AppStatusListener {

    Button appButton;

    DownloadManager downloadManager;
    AppInfo task;
    AppIconLoader imageLoader;
    ViewGroup mainLayout;

    Handler handler;

    /**
     * The loop below pre-decrements this, so getPlugins runs at most twice (3 to 2, 2 to 1, then 1
     * to 0 ends it).
     */
    private int retryCount = 3;
    private PluginInfo plugin;
    private int pluginId = -1;
    private int startId = -1;

    private TextView titleText;
    private View progressBar;
    private TextView tipsText;
    private ImageView appIcon;
    private TextView nameText;
    private TextView briefTitleText;
    private TextView briefContentText;
    private Gallery gallery;

    /**
     * Maps the task state and wait state to the button's label and enabled flag; does nothing
     * while task is null.
     */
    final void updateButton() {
        if (task == null) {
            return;
        }

        switch (task.getState()) {
            case 0:
            case 1:
                if (task.getWaitState() == 1) {
                    appButton.setEnabled(false);
                    appButton.setText(R.string.btn_wait);
                } else {
                    appButton.setEnabled(true);
                    appButton.setText(R.string.btn_onekey_install);
                }
                break;
            case 2:
                appButton.setEnabled(false);
                // The int cast drops any fraction from the percentage shown.
                appButton.setText(((int) task.getProgress()) + "%");
                break;
            case 5:
                appButton.setEnabled(true);
                appButton.setText(getString(R.string.btn_continue) + "(" + ((int) task.getProgress()) + "%)");
                break;
            case 6:
                appButton.setEnabled(true);
                appButton.setText(getString(R.string.btn_pause) + "(" + ((int) task.getProgress()) + "%)");
                break;
            case 8:
                appButton.setEnabled(true);
                appButton.setText(R.string.btn_onekey_install);
                break;
            case 9:
                appButton.setEnabled(true);
                appButton.setText(R.string.btn_start);
                break;
            case 10:
                appButton.setEnabled(false);
                appButton.setText(R.string.btn_wait);
                break;
            // The break must stay inside the if: with waitState 0, control falls through to the
            // default install button.
            case 3:
            case 7:
                if (task.getWaitState() != 0) {
                    appButton.setEnabled(false);
                    appButton.setText(R.string.btn_wait);
                    break;
                }
                // nothing pending: show the install button
            default:
                appButton.setEnabled(true);
                appButton.setText(R.string.btn_onekey_install);
        }
    }

    /**
     * Only posts 1052 to a handler on the main looper, so views are touched on the main thread
     * whatever thread reports; state is ignored.
     */
    @Override
    public final void onTaskUpdate(int state) {
        handler.sendEmptyMessage(1052);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; the custom title layout can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE | Window.FEATURE_NO_TITLE);

        setContentView(R.layout.appdownload_spec_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title2);
        this.titleText = (TextView) this.findViewById(R.id.left_title_text);

        View backView = findViewById(R.id.back_area);
        backView.setOnClickListener(new BackClickListener(this));

        appButton = (Button) this.findViewById(R.id.app_btn);
        progressBar = this.findViewById(R.id.appdownload_spec_progressbar);

        tipsText = (TextView) this.findViewById(R.id.app_tips);
        appIcon = (ImageView) this.findViewById(R.id.app_icon);
        nameText = (TextView) this.findViewById(R.id.app_name);
        briefTitleText = (TextView) this.findViewById(R.id.app_brief_title);
        briefContentText = (TextView) this.findViewById(R.id.app_brief_content);
        gallery = (Gallery) this.findViewById(R.id.app_gallery);
        mainLayout = (ViewGroup) this.findViewById(R.id.appdownload_spec_main);

        briefContentText.setMovementMethod(ScrollingMovementMethod.getInstance());

        progressBar.setVisibility(View.VISIBLE);
        this.downloadManager = DownloadManager.getInstance(this.getApplicationContext());
        this.handler = new SpecProgressHandler(this, this.getMainLooper());

        this.imageLoader = new AppIconLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_root_loading_app),
                downloadManager.getIconCache());
        // Registered before the possible early finish below; onDestroy removes it on every path.
        downloadManager.addListener(this);

        ArrayList plugins = null;
        this.plugin = null;

        // Missing extras default to -1, which leaves plugin null and closes the screen.
        this.pluginId = this.getIntent().getIntExtra("com.baidu.easyroot.action.pluginid", -1);
        this.startId = this.getIntent().getIntExtra("com.baidu.easyroot.action.startid", -1);

        if (-1 != this.pluginId) {
            // Stops as soon as a non-empty list arrives.
            while ((plugins == null || plugins.size() <= 0) && (--this.retryCount) > 0) {
                plugins = ((OneKeyRootApplication) this.getApplication()).getPlugins();
            }

            if (plugins != null && plugins.size() > 0) {
                for (Object item : plugins) {
                    PluginInfo p = (PluginInfo) item;
                    if (p.getId() == this.pluginId) {
                        this.plugin = p;
                        break;
                    }
                }
            }

            if (this.plugin != null) {
                // Reuses the manager's task for the same URL so this screen shows its live state
                // and progress; otherwise a fresh task starts in state 0, keyed by package name.
                if (this.downloadManager.findTask(this.plugin.getDownloadUrl()) != null) {
                    this.task = this.downloadManager.findTask(this.plugin.getDownloadUrl()).getAppInfo();
                } else {
                    this.task = new AppInfo();
                    this.task.setDownloadUrl(this.plugin.getDownloadUrl());
                    this.task.setIconUrl(this.plugin.getIconUrl());
                    this.task.setPackageName(this.plugin.getPackageName());
                    this.task.setDownloadDir(DownloadManager.getDownloadDir());
                    this.task.setAppKey(this.plugin.getPackageName());
                    this.task.setName(this.plugin.getName());
                    this.task.setProgress(0);
                    this.task.setState(0);
                }

                // An installed package overrides any stored state with 9, which shows the start
                // button.
                if (DownloadManager.findInstalledPackage(task.getPackageName()) != null) {
                    this.task.setState(9);
                }
            }
        }

        progressBar.setVisibility(View.GONE);

        // Everything below, and onResume, assumes plugin and task are set; finishing inside
        // onCreate skips onResume.
        if (this.plugin == null) {
            finish();
            return;
        }

        if (!AppUtils.isEmpty(this.plugin.getTips())) {
            this.tipsText.setText(this.plugin.getTips());
            this.tipsText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the tips space in the layout, unlike GONE.
            this.tipsText.setVisibility(View.INVISIBLE);
        }

        // Only icon type 1 loads from the URL; any other type shows the bundled placeholder.
        if (this.plugin.getIconType() == 1) {
            imageLoader.load(this.plugin.getIconUrl(), this.appIcon);
            this.appIcon.setVisibility(View.VISIBLE);
        } else {
            this.appIcon.setImageResource(R.drawable.ic_root_loading_app);
            this.appIcon.setVisibility(View.VISIBLE);
        }

        if (!AppUtils.isEmpty(this.plugin.getName())) {
            this.titleText.setText(this.plugin.getName());
            this.nameText.setText(this.plugin.getName());
            this.nameText.setVisibility(View.VISIBLE);
        } else {
            this.nameText.setVisibility(View.GONE);
        }

        if (!AppUtils.isEmpty(this.plugin.getBrief())) {
            this.briefContentText.setText(this.plugin.getBrief());
            this.briefContentText.setVisibility(View.VISIBLE);
        } else {
            // The brief heading is hidden together with its empty content.
            this.briefTitleText.setVisibility(View.GONE);
            this.briefContentText.setVisibility(View.GONE);
        }

        if (this.plugin.getScreenshots() != null && this.plugin.getScreenshots().length > 0) {
            SpecGalleryAdapter adapter = new SpecGalleryAdapter(this, imageLoader, this.plugin.getScreenshots());
            gallery.setAdapter(adapter);
            gallery.setVisibility(View.VISIBLE);
        } else {
            gallery.setVisibility(View.GONE);
        }

        updateButton();

        appButton.setOnClickListener(new SpecButtonClickListener(this));

        // A startid of 1 begins downloading as soon as the screen opens.
        if (1 == this.startId) {
            this.downloadManager.startDownload(task, true);
        }
    }

    @Override
    protected void onDestroy() {
        downloadManager.removeListener(this);
        super.onDestroy();
    }

    /**
     * Reconciles the task with what is installed now, since apps can be installed or removed while
     * this screen is in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (task.getState() != 9 && DownloadManager.findInstalledPackage(task.getPackageName()) != null) {
            task.setState(9);
            // Once installed, the downloaded file is deleted and the user is told.
            File rmFile = new File(task.getDownloadDir(), task.getFileName());
            if (rmFile.exists()) {
                rmFile.delete();
                Toast.makeText(this, String.format(getString(R.string.delete_app_ready), task.getName()), Toast.LENGTH_LONG).show();
            }
            // The database row and listeners are updated only when updateTask returns true.
            if (downloadManager.updateTask(task)) {
                DownloadDatabase.getInstance(this).update(task);
                this.downloadManager.notifyUpdate(100);
            }
            this.updateButton();
            return;
        } else if (task.getState() == 9 && DownloadManager.findInstalledPackage(task.getPackageName()) == null) {
            // An uninstalled app goes back to state 0 with progress 0, so the install button shows
            // again.
            task.setState(0);
            task.setProgress(0);
            if (downloadManager.updateTask(task)) {
                DownloadDatabase.getInstance(this).update(task);
                this.downloadManager.notifyUpdate(100);
            }
        }
        this.updateButton();
    }
}
