/*
 * Loads an icon into an ImageView in two steps. The placeholder is set at once on the calling
 * thread; then a new thread finds the cached file, or downloads it, decodes it and posts the
 * result back to the main thread. The view's tag holds the latest URL asked for, and that decides
 * whether a result is still wanted.
 */
package com.baidu.easyroot.appdownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the placeholder, then the icon from the cache folder, fetched into it off the main thread
 * when it is not there yet.
 */
public class AppIconLoader {
    private final Bitmap placeholder;
    private final String cacheDir;
    /**
     * Bound to the main looper, so the runnables posted to it may touch the view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AppIconLoader(Bitmap placeholder, String cacheDir) {
        this.placeholder = placeholder;
        this.cacheDir = cacheDir;
    }

    public void load(final String url, final ImageView view) {
        view.setImageBitmap(placeholder);
        // A recycled row may be asked for another icon before this one arrives.
        view.setTag(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cache name is the URL's hash code in hex, e.g. a hash of 255 gives "ff".
                String fileName = Integer.toHexString(url.hashCode());
                File file = new File(cacheDir, fileName);
                // Downloads only when the file is absent; a failed download leaves the placeholder
                // showing.
                if (!file.exists() && !ResourceDownloader.download(url, cacheDir, fileName)) {
                    return;
                }
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // decodeFile gives null for a file it can't decode, and a changed tag
                        // means the row now wants another icon.
                        if (bitmap != null && url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }
}
