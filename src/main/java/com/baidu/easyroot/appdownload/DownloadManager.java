/*
 * Process-wide owner of all download tasks, loaded from DownloadDatabase when it is first built.
 * startDownload finds or creates the task for a URL, then runs it on a new thread when fewer than
 * two are running, or queues it. The task's thread ends with taskEnded, which frees the slot,
 * saves the row, starts the first queued task, and then installs or notifies. The lists change
 * only while the manager's lock is held, and listeners are called outside it from a snapshot, on
 * whichever thread caused the change.
 */
package com.baidu.easyroot.appdownload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.easyroot.utils.AppUtils;
import com.baidu.easyroot.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the download tasks, kept in DownloadDatabase, and runs at most two of them at once; the
 * others wait queued (state 1, waitState 1) and start as running ones end.
 */
public class DownloadManager {
    /**
     * Must be created through getInstance before findInstalledPackage, which reads it statically.
     */
    private static DownloadManager instance;

    private final Context context;
    private final DownloadDatabase database;
    private final ArrayList tasks = new ArrayList();
    /**
     * The tasks whose threads are live, at most two; a removed task stays here until its thread
     * ends.
     */
    private final ArrayList running = new ArrayList();
    private final ArrayList listeners = new ArrayList();

    private DownloadManager(Context context) {
        this.context = context;
        this.database = DownloadDatabase.getInstance(context);
        for (Object item : database.load()) {
            AppInfo info = (AppInfo) item;
            // A task that was queued or downloading when the app stopped comes back paused.
            if (info.getState() == 1 || info.getState() == 2 || info.getState() == 6) {
                info.setState(5);
            }
            tasks.add(new DownloadTask(this, info));
        }
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Not created here; DownloadTask makes the directory before writing.
     */
    public static String getDownloadDir() {
        return new File(StorageUtils.getStorageRoot(), "example/root/download").getAbsolutePath();
    }

    public String getIconCache() {
        File dir = new File(StorageUtils.getStorageRoot(), "example/root/appicon");
        // mkdirs returns false when the directory already exists; the result isn't needed.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static PackageInfo findInstalledPackage(String packageName) {
        try {
            return instance.context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public synchronized void addListener(AppStatusListener listener) {
        // Adding the same listener twice keeps one entry, so it is told only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(AppStatusListener listener) {
        listeners.remove(listener);
    }

    public void notifyUpdate(int state) {
        Object[] copy;
        synchronized (this) {
            // Copied under the lock so that a listener may add or remove listeners during its
            // callback without blocking or disturbing the loop.
            copy = listeners.toArray();
        }
        for (Object listener : copy) {
            ((AppStatusListener) listener).onTaskUpdate(state);
        }
    }

    public synchronized DownloadTask findTask(String url) {
        for (Object item : tasks) {
            DownloadTask task = (DownloadTask) item;
            if (task.getAppInfo().getDownloadUrl().equals(url)) {
                return task;
            }
        }
        return null;
    }

    public synchronized DownloadTask findTaskByName(String name) {
        for (Object item : tasks) {
            DownloadTask task = (DownloadTask) item;
            if (name.equals(task.getAppInfo().getName())) {
                return task;
            }
        }
        return null;
    }

    /**
     * Stops the task and forgets it, row and all; null does nothing.
     */
    public synchronized void removeTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        // State 0 ends a running transfer at its next chunk, since the transfer loops only while
        // the state is 6; taskEnded then skips saving, because the task is no longer in tasks.
        task.getAppInfo().setState(0);
        tasks.remove(task);
        database.delete(task.getAppInfo().getDownloadUrl());
    }

    /**
     * Gives the manager's task for the same URL this state and progress; false when it has none.
     */
    public synchronized boolean updateTask(AppInfo info) {
        DownloadTask task = findTask(info.getDownloadUrl());
        if (task == null) {
            return false;
        }
        task.getAppInfo().setState(info.getState());
        task.getAppInfo().setProgress(info.getProgress());
        return true;
    }

    /**
     * Starts or continues the download, or queues it while two are running.
     */
    public void startDownload(AppInfo info, boolean installWhenDone) {
        synchronized (this) {
            DownloadTask task = findTask(info.getDownloadUrl());
            if (task == null) {
                task = new DownloadTask(this, info);
                tasks.add(task);
            } else if (running.contains(task)) {
                // Already running: nothing changes and no one is told.
                return;
            }
            // From here on the manager's own AppInfo is used, so an object the caller built for a
            // known URL doesn't replace the tracked one.
            info = task.getAppInfo();
            task.installWhenDone = installWhenDone;
            // With two running, a third start gets state 1 and waitState 1 and waits for
            // taskEnded.
            if (running.size() < 2) {
                run(task);
            } else {
                info.setState(1);
                info.setWaitState(1);
            }
            database.update(info);
        }
        // Told outside the lock, reading the state just set.
        notifyUpdate(info.getState());
    }

    private void run(DownloadTask task) {
        // Callers hold the lock; state 2 lasts until the transfer gets its response and sets 6.
        task.getAppInfo().setWaitState(0);
        task.getAppInfo().setState(2);
        running.add(task);
        new Thread(task).start();
    }

    /**
     * Called on the task's thread when its transfer ends: saves the outcome, starts the next queued
     * task, and hands a complete file to the installer when the task asked for it.
     */
    void taskEnded(DownloadTask task, boolean complete) {
        AppInfo info = task.getAppInfo();
        synchronized (this) {
            running.remove(task);
            if (complete) {
                info.setProgress(100);
                info.setState(8);
            } else if (info.getState() == 6) {
                info.setState(3);
            }
            // A task removed while running has no row, and saving it would bring the row back.
            if (tasks.contains(task)) {
                database.update(info);
            }
            // Only one slot opened, so only the first waiting task in list order takes it.
            for (Object item : tasks) {
                DownloadTask next = (DownloadTask) item;
                if (next.getAppInfo().getWaitState() == 1) {
                    run(next);
                    database.update(next.getAppInfo());
                    break;
                }
            }
        }
        // install notifies on its own, so only one of the two branches notifies; both run outside
        // the lock.
        if (complete && task.installWhenDone) {
            install(info);
        } else {
            notifyUpdate(info.getState());
        }
    }

    /**
     * Hands the downloaded file to the system installer; the state stays 7 until the package shows
     * up as installed.
     */
    public void install(AppInfo info) {
        info.setState(7);
        info.setInstallState(2);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(info.getDownloadDir(), info.getFileName())),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Copies state and progress onto the manager's task when info is another object for the
        // same URL, and saves only a task the manager knows.
        if (updateTask(info)) {
            database.update(info);
        }
        notifyUpdate(7);
    }

    /**
     * The app button of both detail screens and the game list rows, by the task's state.
     */
    public void onAppButton(AppInfo info) {
        switch (info.getState()) {
            case 6:
                // Pauses: the transfer stops at its next chunk and tells the listeners as it ends.
                info.setState(5);
                break;
            case 7:
                install(info);
                break;
            case 9:
                // null when the package has no launcher activity, in which case nothing opens.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(info.getPackageName());
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
                break;
            default:
                // 0, 1, 3, 8: download, or install what is complete; 5: continue.
                startDownload(info, true);
        }
    }

    /**
     * Marks each task whose package is now installed: state 9, package file deleted, row updated,
     * the user told, listeners told.
     */
    public void checkInstalled() {
        Object[] copy;
        synchronized (this) {
            // Snapshot, so the package lookups and file deletions happen outside the lock.
            copy = tasks.toArray();
        }
        boolean changed = false;
        for (Object item : copy) {
            AppInfo info = ((DownloadTask) item).getAppInfo();
            // Skipping state 9 means the user is told of each install only once.
            if (info.getState() != 9 && findInstalledPackage(info.getPackageName()) != null) {
                info.setState(9);
                new File(info.getDownloadDir(), info.getFileName()).delete();
                database.update(info);
                AppUtils.notifyInstalled(context, info.getDocId(), info.getPackageName(), info.getName());
                changed = true;
            }
        }
        if (changed) {
            // One notice, however many tasks changed.
            notifyUpdate(9);
        }
    }
}
