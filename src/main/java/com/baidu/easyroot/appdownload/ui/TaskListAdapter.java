/*
 * Binds a list of AppInfo entries to rows that use the game list's row layout, with the app button
 * hidden and the description filled in. Icons come from this adapter's own AppIconLoader, which
 * shows a placeholder bitmap until the icon arrives and caches it in the download manager's icon
 * cache. The list is held by reference, so changes to it show after notifyDataSetChanged.
 */
package com.baidu.easyroot.appdownload.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.easyroot.R;
import com.baidu.easyroot.appdownload.AppIconLoader;
import com.baidu.easyroot.appdownload.AppInfo;
import com.baidu.easyroot.appdownload.DownloadManager;

import java.util.ArrayList;

/**
 * The game center's rows: icon, name, size and description.
 */
class TaskListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * A raw list; each element must be an AppInfo, or the cast in getView throws
     * ClassCastException.
     */
    private final ArrayList tasks;
    private final AppIconLoader iconLoader;

    TaskListAdapter(Context context, ArrayList tasks, ViewGroup mainLayout) {
        this.context = context;
        this.tasks = tasks;
        // The placeholder bitmap is decoded once per adapter, and the loader shows it in a view
        // until that view's icon has been fetched.
        this.iconLoader = new AppIconLoader(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_root_loading_app), DownloadManager.getInstance(context).getIconCache());
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.appdownload_list_item, parent, false);
            // The button is hidden only when the row is inflated; recycled rows keep it hidden.
            row.findViewById(R.id.app_btn).setVisibility(View.GONE);
        }
        // Icon, name, size and description are all reset on every bind, because a recycled row
        // still holds the last item's values.
        AppInfo item = (AppInfo) tasks.get(position);
        iconLoader.load(item.getIconUrl(), (ImageView) row.findViewById(R.id.app_icon));
        ((TextView) row.findViewById(R.id.app_name)).setText(item.getName());
        ((TextView) row.findViewById(R.id.app_size)).setText(item.getSize());
        ((TextView) row.findViewById(R.id.app_description)).setText(item.getDescription());
        return row;
    }
}
