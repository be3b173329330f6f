/*
 * Builds each row from the activity's shared appList and its iconLoader, and reads that list again
 * on every call instead of keeping a copy. Changes to appList therefore show only after
 * notifyDataSetChanged, on the thread that draws the rows. A tap on a row's button passes that
 * row's item to downloadManager.onAppButton and then redraws every row. As the scroll listener, it
 * sets the pinned header to installed or uninstalled from the first visible row's state, which
 * matches the comparator's split into two groups.
 */
package com.baidu.easyroot.appdownload.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.easyroot.R;
import com.baidu.easyroot.appdownload.AppInfo;

/**
 * The game download screen's rows over appList: icon, name, size and the app button labelled by
 * the task's state; as the list's scroll listener it names the first visible row's section in the
 * pinned header.
 */
class GameListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    /**
     * Used only to inflate new rows.
     */
    private final Context context;
    private final GameDownloadActivity activity;

    GameListAdapter(Context context, GameDownloadActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Count and items come straight from the activity's list, so they stay in step with it
        // once the list is notified.
        return activity.appList.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Maps a task state to its button text. For example, state 6 with progress 42.7 gives
     * labelPause + "(42%)", because the cast drops the fraction. States 0, 4 and any others not
     * listed get labelDownload.
     */
    private static String label(AppInfo item) {
        switch (item.getState()) {
            case 1:
            case 2:
                return GameDownloadActivity.labelWait;
            case 3:
                return GameDownloadActivity.labelRetry;
            case 5:
                return GameDownloadActivity.labelContinue;
            case 6:
                return GameDownloadActivity.labelPause + "(" + ((int) item.getProgress()) + "%)";
            case 7:
                return GameDownloadActivity.labelInstalling;
            case 8:
                return GameDownloadActivity.labelInstallError;
            case 9:
                return GameDownloadActivity.labelStart;
            default:
                return GameDownloadActivity.labelDownload;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The description is hidden only when the row is inflated; a recycled row keeps it
            // hidden, so binding does not need to hide it again.
            row = LayoutInflater.from(context).inflate(R.layout.appdownload_list_item, parent, false);
            row.findViewById(R.id.app_description).setVisibility(View.GONE);
        }
        final AppInfo item = (AppInfo) getItem(position);
        // Every bind resets icon, name, size and button, because a recycled row still shows the
        // item it last held.
        activity.iconLoader.load(item.getIconUrl(), (ImageView) row.findViewById(R.id.app_icon));
        ((TextView) row.findViewById(R.id.app_name)).setText(item.getName());
        ((TextView) row.findViewById(R.id.app_size)).setText(item.getSize());
        Button button = (Button) row.findViewById(R.id.app_btn);
        button.setText(label(item));
        // Disabled in states 1 and 2, the ones labelled as waiting, so a queued task cannot be
        // pressed again.
        button.setEnabled(item.getState() != 1 && item.getState() != 2);
        // A new listener per bind captures this position's item; keeping the old listener would
        // act on the item the recycled row showed before.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.downloadManager.onAppButton(item);
                // Redraws all rows so the new state's label shows at once.
                notifyDataSetChanged();
            }
        });
        return row;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skips when firstVisibleItem is not a valid index; for example, with an empty appList, 0
        // is not below a count of 0, and get would throw.
        if (firstVisibleItem < getCount()) {
            AppInfo item = (AppInfo) getItem(firstVisibleItem);
            // State 9 selects the installed section and every other state the uninstalled one.
            activity.listView.setHeaderTitle(item.getState() == 9 ? R.string.section_installed : R.string.section_uninstalled);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
