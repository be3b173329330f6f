package com.baidu.easyroot.appdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards package-install broadcasts to AppDownloadService, starting it with the addapp action
 * when it is not running.
 */
public class AppDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // Removing before sending keeps at most one pending 1107, so several quick installs
            // collapse into one message.
            if (AppDownloadService.isRunning()) {
                AppDownloadService.handler.removeMessages(1107);
                AppDownloadService.handler.sendEmptyMessage(1107);
            } else {
                Intent i = new Intent(context, AppDownloadService.class);
                i.setAction("com.baidu.easyroot.intent.action.addapp");
                context.startService(i);
            }
        }
    }
}
