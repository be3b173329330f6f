/*
 * Checks AppSpecificActivity, which takes its game from the application's selected app rather than
 * from an Intent. The first test fills an AppInfo by hand and stores it as the selection before
 * the activity is built. It then checks the shown name, description and button label, clicks the
 * button and waits for the game's state to reach 7; the label reads Install both before and after.
 * The second test sets no selection and expects the activity to finish during create.
 */
package com.baidu.easyroot.appdownload.ui;

import static com.baidu.easyroot.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.baidu.easyroot.Fixtures;
import com.baidu.easyroot.OneKeyRootApplication;
import com.baidu.easyroot.R;
import com.baidu.easyroot.appdownload.AppInfo;
import com.baidu.easyroot.appdownload.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSpecificActivityTest {
    @Test
    public void showsTheSelectedGameAndItsButtonDownloadsIt() throws Exception {
        Fixtures.use(Fixtures.MARKET);
        final AppInfo game = new AppInfo();
        game.setName("Star Blaster");
        game.setPackageName("com.example.game.starblaster");
        game.setDownloadUrl("http://market.example/apk/game1.apk");
        game.setDescription("Fly through the belt.");
        // The download folder comes from DownloadManager, so the download the click starts uses
        // the manager's own folder.
        game.setDownloadDir(DownloadManager.getDownloadDir());
        // Must happen before buildActivity, since the activity reads the selection while it is
        // being set up.
        OneKeyRootApplication.getInstance().setSelectedApp(game);
        final AppSpecificActivity activity = Robolectric.buildActivity(AppSpecificActivity.class).setup().get();
        assertEquals("Star Blaster", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Fly through the belt.", ((TextView) activity.findViewById(R.id.app_brief_content)).getText().toString());
        assertEquals("Install", activity.appButton.getText().toString());
        activity.appButton.performClick();
        await(() -> game.getState() == 7);
        assertEquals("Install", activity.appButton.getText().toString());
    }

    @Test
    public void closesWithNoSelectedGame() throws Exception {
        Fixtures.use(Fixtures.MARKET);
        assertTrue(Robolectric.buildActivity(AppSpecificActivity.class).create().get().isFinishing());
    }
}
