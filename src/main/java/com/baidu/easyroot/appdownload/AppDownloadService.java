/*
 * Service whose lifetime sets a static running flag and a static Handler on the main looper;
 * message 1107 makes DownloadManager check for newly installed packages. The handler is null until
 * the first onCreate, and onStartCommand always runs after onCreate, so the handler is set by the
 * time it is used there.
 */
package com.baidu.easyroot.appdownload;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

/**
 * Marks the tasks whose packages got installed, on message 1107 while it runs, or when started with
 * the addapp action.
 */
public class AppDownloadService extends Service {
    public static Handler handler;
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1107) {
                    DownloadManager.getInstance(AppDownloadService.this).checkInstalled();
                }
            }
        };
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When START_STICKY restarts the service, the intent may be null, hence the check.
        if (intent != null && "com.baidu.easyroot.intent.action.addapp".equals(intent.getAction())) {
            handler.sendEmptyMessage(1107);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
