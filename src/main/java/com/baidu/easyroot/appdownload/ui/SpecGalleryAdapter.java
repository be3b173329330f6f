/*
 * Gives a Gallery one ImageView per screenshot URL and asks the shared AppIconLoader to fill each
 * view, so fetching, caching and the placeholder work as they do for icons.
 */
package com.baidu.easyroot.appdownload.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.baidu.easyroot.appdownload.AppIconLoader;

/**
 * The screenshots of both detail screens, each an image loaded by URL.
 */
class SpecGalleryAdapter extends BaseAdapter {
    private final Context context;
    private final AppIconLoader loader;
    /**
     * Must not be null, because getCount reads its length; an empty array gives an empty gallery.
     */
    private final String[] screenshots;

    SpecGalleryAdapter(Context context, AppIconLoader loader, String[] screenshots) {
        this.context = context;
        this.loader = loader;
        this.screenshots = screenshots;
    }

    @Override
    public int getCount() {
        return screenshots.length;
    }

    @Override
    public Object getItem(int position) {
        return screenshots[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; only a new one gets layout params and bounds set.
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(context);
            // Uses Gallery.LayoutParams because the parent is a Gallery. The width wraps the image
            // and the height fills the gallery.
            view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Lets the width follow the image's aspect ratio as it scales to the gallery's height.
            view.setAdjustViewBounds(true);
        }
        // Loads on every bind, because a recycled view still shows another position's screenshot.
        loader.load(screenshots[position], view);
        return view;
    }
}
