/*
 * The argument is the state the manager reports, such as 6 after each downloaded chunk.
 */
package com.baidu.easyroot.appdownload;

/**
 * Told by DownloadManager whenever a task's state or progress changes; may be called on any thread.
 */
public interface AppStatusListener {
    void onTaskUpdate(int state);
}
