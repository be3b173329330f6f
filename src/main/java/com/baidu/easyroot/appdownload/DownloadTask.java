/*
 * Transfers one package to downloadDir/fileName on the thread DownloadManager starts for it. It
 * resumes from the file's current length with an HTTP Range request and ends by calling taskEnded
 * with whether the file is complete.
 */
package com.baidu.easyroot.appdownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One app's transfer, run on a thread of its own: it continues from the bytes already in
 * downloadDir/fileName, and stops when its state leaves 6 (paused or removed).
 */
public class DownloadTask implements Runnable {
    private final DownloadManager manager;
    private final AppInfo info;
    /**
     * Set by startDownload under the manager's lock, and read by taskEnded.
     */
    boolean installWhenDone;

    DownloadTask(DownloadManager manager, AppInfo info) {
        this.manager = manager;
        this.info = info;
    }

    public AppInfo getAppInfo() {
        return info;
    }

    @Override
    public void run() {
        boolean complete = false;
        HttpURLConnection conn = null;
        try {
            File file = new File(info.getDownloadDir(), info.getFileName());
            file.getParentFile().mkdirs();
            long done = file.length();
            conn = (HttpURLConnection) new URL(info.getDownloadUrl()).openConnection();
            // e.g. 1000 bytes on disk asks for "bytes=1000-"; a missing file has length 0 and so
            // asks for everything.
            conn.setRequestProperty("Range", "bytes=" + done + "-");
            int code = conn.getResponseCode();
            // 416: nothing lies past the bytes on disk, so the file is complete.
            complete = code == 416;
            if (!complete) {
                if (code == HttpURLConnection.HTTP_OK) {
                    // 200 means the server sent the whole file, so counting restarts and the file
                    // is overwritten rather than appended to.
                    done = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // e.g. 1000 bytes on disk and 4000 sent give a total of 5000; after 500 more bytes
                // the progress is 1500 * 100 / 5000 = 30.
                long total = done + conn.getContentLengthLong();
                info.setState(6);
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file, done > 0);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The state is checked before each read, so a pause or removal takes effect
                    // within one 8192-byte chunk.
                    while (info.getState() == 6 && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        info.setProgress(done * 100f / total);
                        manager.notifyUpdate(6);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A stop short of the total, such as a pause, leaves complete false.
                complete = done == total;
            }
        } catch (IOException e) {
            info.setState(3);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        manager.taskEnded(this, complete);
    }
}
