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
import com.baidu.easyroot.utils.AppUtils;

import java.io.File;

/**
 * Detail screen for the application's selected app; closes at once when none is selected.
 */
public class AppSpecificActivity extends Activity implements AppStatusListener {

    Button appButton;

    DownloadManager downloadManager;
    AppInfo task;
    AppIconLoader imageLoader;
    ViewGroup mainLayout;

    Handler handler;

    private TextView titleText;
    private Button settingButton;
    private View progressBar;
    private TextView tipsText;
    private ImageView appIcon;
    private TextView nameText;
    private TextView briefTitleText;
    private TextView briefContentText;
    private Gallery gallery;

    /**
     * Same state-to-button mapping as AppDownloadSpecActivity.updateButton; keep both in step.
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
            case 3:
            case 7:
                // The break must stay inside the if: with waitState 0, control falls through to
                // the default install button.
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

    @Override
    public final void onTaskUpdate(int state) {
        // Posts to a main-looper handler so views change only on the main thread; state is ignored.
        handler.sendEmptyMessage(1052);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.downloadManager = DownloadManager.getInstance(this.getApplicationContext());
        this.handler = new SpecificProgressHandler(this, this.getMainLooper());

        this.imageLoader = new AppIconLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_root_loading_app),
                downloadManager.getIconCache());
        this.task = OneKeyRootApplication.getInstance().getSelectedApp();
        // Finishing here happens before the listener is added and the content view is set.
        if (this.task == null) {
            this.finish();
            return;
        }
        downloadManager.addListener(this);

        // Must stay before setContentView; the custom title can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE | Window.FEATURE_NO_TITLE);

        setContentView(R.layout.appspec_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title1);
        this.titleText = (TextView) this.findViewById(R.id.left_title_text);

        View backView = findViewById(R.id.back_area);

        backView.setOnClickListener(new BackClickListener(this));

        settingButton = (Button) findViewById(R.id.setting_btn_id);
        settingButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(new GameCenterSettingClickListener(this));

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

        if (this.task != null) {
            // Swaps in the manager's task for the same URL so state and progress are shared with
            // the running download.
            if (this.downloadManager.findTask(this.task.getDownloadUrl()) != null) {
                this.task = this.downloadManager.findTask(this.task.getDownloadUrl()).getAppInfo();
            }

            // An installed package overrides the stored state with 9, the start button.
            if (DownloadManager.findInstalledPackage(task.getPackageName()) != null) {
                this.task.setState(9);
            }
        }

        progressBar.setVisibility(View.GONE);

        if (!AppUtils.isEmpty(this.task.getTips())) {
            this.tipsText.setText(this.task.getTips());
            this.tipsText.setVisibility(View.VISIBLE);
        } else {
            this.tipsText.setVisibility(View.INVISIBLE);
        }

        // An empty icon URL falls back to the bundled placeholder.
        if (!AppUtils.isEmpty(this.task.getIconUrl())) {
            imageLoader.load(this.task.getIconUrl(), this.appIcon);
            this.appIcon.setVisibility(View.VISIBLE);
        } else {
            this.appIcon.setImageResource(R.drawable.ic_root_loading_app);
            this.appIcon.setVisibility(View.VISIBLE);
        }

        if (!AppUtils.isEmpty(this.task.getName())) {
            this.titleText.setText(this.task.getName());
            this.nameText.setText(this.task.getName());
            this.nameText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the name's space in the layout.
            this.nameText.setVisibility(View.INVISIBLE);
        }

        if (!AppUtils.isEmpty(this.task.getDescription())) {
            this.briefContentText.setText(this.task.getDescription());
            this.briefContentText.setVisibility(View.VISIBLE);
        } else {
            // With no brief, the tips text is shown in its place, so this view is always visible.
            this.briefContentText.setText(this.task.getTips());
            this.briefContentText.setVisibility(View.VISIBLE);
        }

        if (this.task.getScreenshots() != null && this.task.getScreenshots().length > 0) {
            SpecGalleryAdapter adapter = new SpecGalleryAdapter(this, imageLoader, this.task.getScreenshots());
            gallery.setAdapter(adapter);
            gallery.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the gallery's space even with no screenshots.
            gallery.setVisibility(View.INVISIBLE);
        }

        updateButton();

        appButton.setOnClickListener(new SpecificDownloadClickListener(this));
    }

    @Override
    protected void onDestroy() {
        downloadManager.removeListener(this);
        super.onDestroy();
    }

    /**
     * Reconciles the task with what is installed now, since apps can change while this screen is
     * in the background.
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
            // An uninstalled app returns to state 0 with progress 0.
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
