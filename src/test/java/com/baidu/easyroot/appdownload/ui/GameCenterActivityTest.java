/*
 * Checks GameCenterActivity, whose list is ready only once its loaded flag turns true, so each
 * test polls that flag through Fixtures.await before looking at the list. Loading from the MARKET
 * fixture shows three games in name order and stores them on the application. A row click selects
 * that game and starts AppSpecificActivity, and the settings button starts GameDownloadActivity. A
 * fixture over an empty temporary folder leads to the error panel. Retry, after switching back to
 * MARKET, shows the progress panel at once and then the list.
 */
package com.baidu.easyroot.appdownload.ui;

import static com.baidu.easyroot.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.baidu.easyroot.Fixtures;
import com.baidu.easyroot.OneKeyRootApplication;
import com.baidu.easyroot.R;
import com.baidu.easyroot.appdownload.AppInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCenterActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Joins the adapter's item names, each followed by ';'. Three games give "A;B;C;", and an
     * empty adapter gives an empty string. GameDownloadActivityTest reuses it for its own list.
     */
    static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((AppInfo) list.getAdapter().getItem(i)).getName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void showsTheGamesSortedAndARowOpensItsDetail() throws Exception {
        Fixtures.use(Fixtures.MARKET);
        final GameCenterActivity activity = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
        await(() -> activity.loaded);
        ListView list = (ListView) activity.findViewById(R.id.appdownload_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Deep Sea Run;Garden Match;Star Blaster;", names(list));
        assertEquals(3, OneKeyRootApplication.getInstance().getGameList().size());
        // Row 1 is Garden Match, the second name in the order asserted above.
        shadowOf(list).performItemClick(1);
        assertEquals("Garden Match", OneKeyRootApplication.getInstance().getSelectedApp().getName());
        assertEquals(AppSpecificActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.setting_btn_id).performClick();
        assertEquals(GameDownloadActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedLoadShowsTheErrorPanelAndRetryLoadsAgain() throws Exception {
        Fixtures.use(Fixtures.start(tmp.newFolder()));
        final GameCenterActivity activity = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
        await(() -> activity.errorLayout.getVisibility() == View.VISIBLE);
        // Switched before the click, so the reload that retry starts reads the MARKET data.
        Fixtures.use(Fixtures.MARKET);
        activity.findViewById(R.id.appdownload_retry).performClick();
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        await(() -> activity.loaded);
        assertEquals(View.VISIBLE, activity.listView.getVisibility());
    }
}
