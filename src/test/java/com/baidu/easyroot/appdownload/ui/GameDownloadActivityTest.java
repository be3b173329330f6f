/*
 * Checks GameDownloadActivity against Robolectric's package manager. installPackage registers a
 * bare PackageInfo, so the package counts as installed. open runs the full setup, waits for
 * dataLoaded and returns the controller, so a test can later pause and resume the same activity.
 * The tests cover three things: installed games sort last, and a row button starts a download; a
 * failed load shows the error panel, and retry loads again; and opening the list reconciles seeded
 * download tasks and their files with installed packages.
 */
package com.baidu.easyroot.appdownload.ui;

import static com.baidu.easyroot.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;

import com.baidu.easyroot.Fixtures;
import com.baidu.easyroot.OneKeyRootApplication;
import com.baidu.easyroot.R;
import com.baidu.easyroot.appdownload.AppInfo;
import com.baidu.easyroot.appdownload.DownloadDatabase;
import com.baidu.easyroot.appdownload.DownloadManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric's application for this test; installPackage registers packages with its shadowed
     * package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void installPackage(String packageName) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    private ActivityController<GameDownloadActivity> open() throws Exception {
        ActivityController<GameDownloadActivity> controller = Robolectric.buildActivity(GameDownloadActivity.class).setup();
        await(() -> controller.get().dataLoaded);
        return controller;
    }

    @Test
    public void listsTheGamesInstalledLastAndARowButtonDownloads() throws Exception {
        Fixtures.use(Fixtures.MARKET);
        installPackage("com.example.game.gardenmatch");
        ActivityController<GameDownloadActivity> controller = open();
        final GameDownloadActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.listView.getVisibility());
        // Garden Match is installed, so it comes last even though its name sorts before Star
        // Blaster.
        assertEquals("Deep Sea Run;Star Blaster;Garden Match;", GameCenterActivityTest.names(activity.listView));
        assertEquals(2, OneKeyRootApplication.getInstance().getGameList().size());
        // A null convertView makes the adapter build a fresh row, and the click goes to that row's
        // button; row 1 is Star Blaster.
        Button button = (Button) activity.adapter.getView(1, null, activity.listView).findViewById(R.id.app_btn);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        final AppInfo game = (AppInfo) activity.appList.get(1);
        await(() -> game.getState() == 7);
        // The row is built anew, so its label reflects the game's current state; at state 7 it
        // reads Installing.
        assertEquals("Installing", ((Button) activity.adapter.getView(1, null, activity.listView)
                .findViewById(R.id.app_btn)).getText().toString());

        // Installed while the screen was away: coming back re-reads the list.
        installPackage("com.example.game.starblaster");
        controller.pause().resume();
        // The list is not re-read at once after resume, so the test waits until Star Blaster sits
        // at index 2, the end of the list, now that it is installed too.
        await(() -> "Star Blaster".equals(((AppInfo) activity.appList.get(2)).getName()));
        assertEquals(9, ((AppInfo) activity.appList.get(2)).getState());
    }

    @Test
    public void aListThatCantBeHadShowsTheErrorPanelAndRetryStartsOver() throws Exception {
        Fixtures.use(Fixtures.start(tmp.newFolder()));
        final GameDownloadActivity activity = Robolectric.buildActivity(GameDownloadActivity.class).setup().get();
        final View error = activity.findViewById(R.id.appdownload_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        // No retries have been counted yet when the error panel first shows.
        assertEquals(0, activity.listRetries);
        Fixtures.use(Fixtures.MARKET);
        activity.findViewById(R.id.appdownload_retry).performClick();
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        await(() -> activity.dataLoaded);
        assertEquals(View.VISIBLE, activity.listView.getVisibility());
    }

    @Test
    public void readingTheListReconcilesTasksWithInstalledPackages() throws Exception {
        Fixtures.use(Fixtures.MARKET);
        // Star Blaster's task is at state 9 with its package not installed. Garden Match's task is
        // at state 8 with its package installed.
        AppInfo removed = task("Star Blaster", "game1", "com.example.game.starblaster", 9);
        AppInfo installed = task("Garden Match", "game2", "com.example.game.gardenmatch", 8);
        installPackage("com.example.game.gardenmatch");
        GameDownloadActivity activity = open().get();
        DownloadManager manager = DownloadManager.getInstance(app);
        assertNull(manager.findTask(removed.getDownloadUrl()));
        assertFalse(new File(removed.getDownloadDir(), removed.getFileName()).exists());
        assertEquals(0, ((AppInfo) activity.appList.get(1)).getState());
        assertEquals(9, manager.findTask(installed.getDownloadUrl()).getAppInfo().getState());
        assertFalse(new File(installed.getDownloadDir(), installed.getFileName()).exists());
        assertEquals(9, ((AppInfo) DownloadDatabase.getInstance(app).load().get(0)).getState());
    }

    /** A task row with its package file on disk. */
    private AppInfo task(String name, String file, String packageName, int state) throws Exception {
        AppInfo info = new AppInfo();
        info.setName(name);
        info.setPackageName(packageName);
        info.setDownloadUrl("http://market.example/apk/" + file + ".apk");
        info.setDownloadDir(DownloadManager.getDownloadDir());
        info.setState(state);
        new File(info.getDownloadDir()).mkdirs();
        // An empty file is enough, since the test only checks whether reconciliation deletes it.
        // mkdirs comes first because createNewFile throws when the folder is missing.
        new File(info.getDownloadDir(), info.getFileName()).createNewFile();
        // Written to the database before open() is called, so the row already exists when the
        // activity reads its list.
        DownloadDatabase.getInstance(app).update(info);
        return info;
    }
}
