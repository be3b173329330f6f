/*
 * Runs DownloadManager against the local market server, with setUp clearing the singletons before
 * each test. Tasks come from game(), which names a file under stubs/market/data/apk. Tests then
 * wait with await until the task states they expect appear. The states list records a task's state
 * each time a listener is called, and saved files are compared byte for byte with the served ones.
 */
package com.baidu.easyroot.appdownload;

import static com.baidu.easyroot.Fixtures.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.baidu.easyroot.Fixtures;
import com.baidu.easyroot.appdownload.ui.GameCenterActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import market.MarketServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because listeners may add to it from download threads while the test thread
     * reads it.
     */
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        Fixtures.use(Fixtures.MARKET);
        // Created after use, so the manager starts with no state from earlier tests.
        manager = DownloadManager.getInstance(app);
    }

    static AppInfo game(String name) {
        AppInfo info = new AppInfo();
        info.setName(name);
        info.setPackageName("com.example." + name);
        info.setDownloadUrl("http://market.example/apk/" + name + ".apk");
        info.setDownloadDir(DownloadManager.getDownloadDir());
        return info;
    }

    /**
     * The file the manager writes: the task's download dir plus its file name.
     */
    static File file(AppInfo info) {
        return new File(info.getDownloadDir(), info.getFileName());
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** A row in the database, and the manager started anew over it. */
    private AppInfo stored(String name, int state) throws Exception {
        AppInfo info = game(name);
        info.setState(state);
        DownloadDatabase.getInstance(app).update(info);
        Fixtures.use(Fixtures.MARKET);
        manager = DownloadManager.getInstance(app);
        return manager.findTask(info.getDownloadUrl()).getAppInfo();
    }

    @Test
    public void downloadsAndHandsTheFileToTheInstaller() throws Exception {
        final AppInfo info = game("game1");
        manager.addListener(s -> states.add(info.getState()));
        // With true as the second argument, the finished download goes on to the installer and
        // ends in state 7.
        manager.startDownload(info, true);
        await(() -> info.getState() == 7);
        // After the handoff the install state reads 2.
        assertEquals(2, info.getInstallState());
        assertEquals(100f, info.getProgress(), 0f);
        // The first two states reported are 2, then 6 while bytes arrive.
        assertEquals(Arrays.asList(2, 6), states.subList(0, 2));
        assertArrayEquals(bytes(new File("stubs/market/data/apk/game1.apk")), bytes(file(info)));
        // The installer is started with ACTION_VIEW on the file's Uri and the APK MIME type.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file(info)), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void continuesFromTheBytesOnDiskAndFailsOnAMissingFile() throws Exception {
        AppInfo info = game("game2");
        file(info).getParentFile().mkdirs();
        // Ten bytes already on disk make the manager continue from offset 10. The file keeps the
        // Xs, is not a valid package, and ends in state 8.
        Files.write(file(info).toPath(), "XXXXXXXXXX".getBytes());
        manager.startDownload(info, false);
        AppInfo missing = game("missing");
        // No such file is served, so this task ends in state 3, the retry state.
        manager.startDownload(missing, false);
        await(() -> info.getState() == 8 && missing.getState() == 3);
        byte[] served = bytes(new File("stubs/market/data/apk/game2.apk"));
        byte[] saved = bytes(file(info));
        assertEquals("XXXXXXXXXX", new String(saved, 0, 10));
        // The first 10 bytes are unchanged and the rest matches the served file from byte 10 on,
        // which shows the download continued from the file's length instead of starting over.
        assertArrayEquals(Arrays.copyOfRange(served, 10, served.length), Arrays.copyOfRange(saved, 10, saved.length));
    }

    @Test
    public void pausesAndContinues() throws Exception {
        // 100000 bytes is large enough that the pause below hits before the download ends; seed 1
        // makes the content the same on every run.
        byte[] big = new byte[100000];
        new Random(1).nextBytes(big);
        File data = tmp.newFolder();
        new File(data, "apk").mkdirs();
        Files.write(new File(data, "apk/big.apk").toPath(), big);
        MarketServer server = Fixtures.start(data);
        // Only the port changes, because setUp already set the proxy host to 127.0.0.1.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        final AppInfo info = game("big");
        // Pressing the app button in state 6 pauses the task, which moves it to state 5.
        AppStatusListener pauser = s -> {
            states.add(info.getState());
            if (info.getState() == 6) {
                manager.onAppButton(info);
            }
        };
        manager.addListener(pauser);
        manager.startDownload(info, false);
        await(() -> states.contains(5));
        assertEquals(5, info.getState());
        // A shorter file shows the download stopped partway.
        assertTrue(file(info).length() < big.length);
        // Removed first; otherwise the next state 6 would pause the download again.
        manager.removeListener(pauser);
        // Pressing the button in state 5 continues the download.
        manager.onAppButton(info);
        await(() -> info.getState() == 7);
        assertArrayEquals(big, bytes(file(info)));
        server.stop();
    }

    @Test
    public void runsTwoAtOnceAndQueuesTheRest() throws Exception {
        final AppInfo[] games = {game("game1"), game("game2"), game("game3")};
        // The checks run while this thread holds the manager's monitor, so any manager code
        // synchronized on it waits until they are done.
        synchronized (manager) {
            for (AppInfo info : games) {
                manager.startDownload(info, false);
            }
            // Two downloads run at once, so the third start waits in state 1 with waitState 1.
            assertEquals(1, games[2].getState());
            assertEquals(1, games[2].getWaitState());
        }
        // Each task ends in 8 here, as game2 does above.
        await(() -> games[0].getState() == 8 && games[1].getState() == 8 && games[2].getState() == 8);
        // waitState returns to 0 once the queued task has run.
        assertEquals(0, games[2].getWaitState());
    }

    @Test
    public void keepsTasksAcrossRestarts() throws Exception {
        AppInfo downloading = game("game1");
        downloading.setProgress(40);
        // A row saved in state 6 with progress 40, like a download that was running when the
        // process ended; stored() below reloads it together with game2.
        downloading.setState(6);
        DownloadDatabase.getInstance(app).update(downloading);
        AppInfo done = stored("game2", 8);
        AppInfo reloaded = manager.findTask(downloading.getDownloadUrl()).getAppInfo();
        // A task that was running comes back paused, in state 5, with its progress kept.
        assertEquals(5, reloaded.getState());
        assertEquals(40f, reloaded.getProgress(), 0f);
        manager.removeTask(manager.findTask(done.getDownloadUrl()));
        // Passing null must not throw.
        manager.removeTask(null);
        Fixtures.use(Fixtures.MARKET);
        manager = DownloadManager.getInstance(app);
        // The removed row is gone after another restart, while game1 is still there.
        assertNull(manager.findTask(done.getDownloadUrl()));
        assertEquals("game1", manager.findTaskByName("game1").getAppInfo().getName());
    }

    private void installPackage(String packageName) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    @Test
    public void marksInstalledPackagesOnPackageAdded() throws Exception {
        // game1 ends in state 8 with its file on disk. Once the package is added, the service sets
        // it to 9, deletes the file and updates the database.
        AppInfo first = stored("game1", 8);
        file(first).getParentFile().mkdirs();
        Files.write(file(first).toPath(), "apk".getBytes());
        installPackage("com.example.game1");
        // The service is not running yet, so the receiver starts it with the addapp action.
        new AppDownloadReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.baidu.easyroot.intent.action.addapp", start.getAction());
        ServiceController<AppDownloadService> service = Robolectric.buildService(AppDownloadService.class, start)
                .create().startCommand(0, 1);
        // Runs the work the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, first.getState());
        assertFalse(file(first).exists());
        // The database's only row so far also reads 9.
        assertEquals(9, ((AppInfo) DownloadDatabase.getInstance(app).load().get(0)).getState());

        // While the service runs, the receiver messages it.
        AppInfo second = stored("game2", 5);
        installPackage("com.example.game2");
        new AppDownloadReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        // No new service start this time.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, second.getState());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per package, because each is tagged with its package name.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        service.destroy();
    }

    @Test
    public void appButtonInstallsAgainAndStartsTheInstalledApp() throws Exception {
        AppInfo info = game("game1");
        info.setState(7);
        // In state 7 the button opens the installer again.
        manager.onAppButton(info);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        info.setState(9);
        // The app's own package, whose launch activity resolves to GameCenterActivity.
        info.setPackageName(app.getPackageName());
        manager.onAppButton(info);
        assertEquals(GameCenterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void iconLoaderShowsThePlaceholderThenTheFetchedIcon() throws Exception {
        // A 1x1 bitmap, so it cannot be confused with the fetched icon, which is 48 wide.
        Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        final File cache = tmp.newFolder();
        final ImageView view = new ImageView(app);
        new AppIconLoader(placeholder, cache.getPath()).load("http://market.example/icon/game1.png", view);
        // The placeholder is set before load returns.
        assertSame(placeholder, ((BitmapDrawable) view.getDrawable()).getBitmap());
        await(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 48);
        // The fetched icon is written to the cache directory as one file.
        assertEquals(1, cache.list().length);
    }
}
