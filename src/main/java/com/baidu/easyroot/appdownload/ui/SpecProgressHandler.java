/*
 * handleMessage runs on the looper passed in. Message codes other than 1052 are ignored, so only a
 * task change updates the detail screen's button.
 */
package com.baidu.easyroot.appdownload.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 1052: a task changed; relabels the app button on the main thread.
 */
class SpecProgressHandler extends Handler {
    private final AppDownloadSpecActivity activity;

    SpecProgressHandler(AppDownloadSpecActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1052) {
            activity.updateButton();
        }
    }
}
