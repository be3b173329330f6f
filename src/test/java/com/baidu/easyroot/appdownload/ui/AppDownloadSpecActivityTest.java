/*
 * Drives AppDownloadSpecActivity through Robolectric, opening it with an Intent that carries a
 * plugin id and a start id. open selects the MARKET fixture before building, so the activity's
 * create sees it. It then runs only create, so every assertion reads the state onCreate leaves.
 * Plugin 1 with start id -1 shows its name, tips, brief and a two-item gallery, and leaves the
 * task at state 0. Plugin 2 with start id 1 hides its tips, brief title and gallery, and moves the
 * task to state 7 without any click. Id 9 makes the activity finish.
 */
package com.baidu.easyroot.appdownload.ui;

import static com.baidu.easyroot.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.easyroot.Fixtures;
import com.baidu.easyroot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadSpecActivityTest {
    static AppDownloadSpecActivity open(int pluginId, int startId) throws Exception {
        Fixtures.use(Fixtures.MARKET);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDownloadSpecActivity.class)
                .putExtra("com.baidu.easyroot.action.pluginid", pluginId)
                .putExtra("com.baidu.easyroot.action.startid", startId);
        // get returns the activity even when onCreate has called finish, and anUnknownIdCloses
        // relies on that to read isFinishing.
        return Robolectric.buildActivity(AppDownloadSpecActivity.class, intent).create().get();
    }

    @Test
    public void showsThePlugin() throws Exception {
        AppDownloadSpecActivity activity = open(1, -1);
        assertEquals("Battery Saver", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_tips).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_brief_content).getVisibility());
        assertEquals(2, ((android.widget.Gallery) activity.findViewById(R.id.app_gallery)).getAdapter().getCount());
        assertEquals(0, activity.task.getState());
    }

    @Test
    public void startId1DownloadsAtOnceAndEmptyPartsHide() throws Exception {
        final AppDownloadSpecActivity activity = open(2, 1);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.app_tips).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_brief_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_gallery).getVisibility());
        await(() -> activity.task.getState() == 7);
    }

    @Test
    public void anUnknownIdCloses() throws Exception {
        assertTrue(open(9, -1).isFinishing());
    }
}
