/*
 * SQLite store with one process-wide instance bound to the application context. update writes a
 * whole AppInfo as a row, replacing any row with the same url; load rebuilds AppInfo objects from
 * every row; delete drops one row. All three lock the helper, so calls from the download threads
 * and the main thread don't interleave.
 */
package com.baidu.easyroot.appdownload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The download tasks, one row each, keyed by download URL.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    private static DownloadDatabase instance;

    private DownloadDatabase(Context context) {
        super(context, "appdownload.db", null, 1);
    }

    public static synchronized DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // load reads the columns by position, so this column order must match its indices 0 to 10.
        db.execSQL("CREATE TABLE tasks (url TEXT PRIMARY KEY, name TEXT, packagename TEXT, icon TEXT, dir TEXT,"
                + " docid TEXT, size TEXT, description TEXT, state INTEGER, installstate INTEGER, progress REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes the task's row, adding it when there is none.
     */
    public synchronized void update(AppInfo info) {
        ContentValues values = new ContentValues();
        values.put("url", info.getDownloadUrl());
        values.put("name", info.getName());
        values.put("packagename", info.getPackageName());
        values.put("icon", info.getIconUrl());
        values.put("dir", info.getDownloadDir());
        values.put("docid", info.getDocId());
        values.put("size", info.getSize());
        values.put("description", info.getDescription());
        values.put("state", info.getState());
        values.put("installstate", info.getInstallState());
        values.put("progress", info.getProgress());
        // CONFLICT_REPLACE removes the row with the same url before inserting, so every column is
        // rewritten.
        getWritableDatabase().insertWithOnConflict("tasks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void delete(String url) {
        getWritableDatabase().delete("tasks", "url = ?", new String[] {url});
    }

    public synchronized ArrayList load() {
        ArrayList list = new ArrayList();
        // With no column list, the query returns the columns in table order, which is what the
        // indices below rely on.
        Cursor c = getReadableDatabase().query("tasks", null, null, null, null, null, null);
        while (c.moveToNext()) {
            AppInfo info = new AppInfo();
            // waitState is not stored, so a loaded task comes back with waitState 0 and is not
            // picked from the queue until startDownload queues it again.
            info.setDownloadUrl(c.getString(0));
            info.setName(c.getString(1));
            info.setPackageName(c.getString(2));
            info.setIconUrl(c.getString(3));
            info.setDownloadDir(c.getString(4));
            info.setDocId(c.getString(5));
            info.setSize(c.getString(6));
            info.setDescription(c.getString(7));
            info.setState(c.getInt(8));
            info.setInstallState(c.getInt(9));
            info.setProgress(c.getFloat(10));
            list.add(info);
        }
        c.close();
        return list;
    }
}
