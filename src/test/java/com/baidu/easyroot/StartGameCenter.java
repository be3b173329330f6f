/*
 * Builds GameCenterActivity through setup, which runs create, start and resume. It waits until the
 * list has an adapter or the error panel shows, then prints the title and one line per game.
 */
package com.baidu.easyroot;

import android.widget.ListView;
import android.widget.TextView;

import com.baidu.easyroot.appdownload.AppInfo;
import com.baidu.easyroot.appdownload.ui.GameCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the host's part of starting the app. Launches GameCenterActivity under Robolectric,
 * against the market that the proxy setting points at, and prints what the screen shows. The
 * README says how to run it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGameCenter {
    @Test
    public void start() throws Exception {
        GameCenterActivity activity = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.appdownload_listview);
        // Either outcome ends the wait, and await asserts that one of them happened.
        Fixtures.await(() -> list.getAdapter() != null || activity.findViewById(R.id.appdownload_error).isShown());
        System.out.println("== " + ((TextView) activity.findViewById(R.id.left_title_text)).getText());
        // No adapter means the error panel is showing, so it prints the retry text and stops.
        if (list.getAdapter() == null) {
            System.out.println("The list could not be loaded. [Retry]");
            return;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppInfo game = (AppInfo) list.getAdapter().getItem(i);
            // One line per game: name | size | description.
            System.out.println(game.getName() + " | " + game.getSize() + " | " + game.getDescription());
        }
    }
}
