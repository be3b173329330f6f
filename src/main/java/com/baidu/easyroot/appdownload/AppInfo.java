/*
 * Mutable record shared by reference among DownloadManager, the download thread and the list rows,
 * so a change made by one is seen by the others. The code uses these state codes: 0 not started, 1
 * queued, 2 starting, 3 failed, 5 paused, 6 downloading, 7 handed to the installer, 8 downloaded,
 * 9 installed.
 */
package com.baidu.easyroot.appdownload;

import java.io.File;

/**
 * One app the user can download: what the market says of it, and where its task stands.
 */
public class AppInfo {
    private String name;
    private String packageName;
    private String downloadUrl;
    private String iconUrl;
    private String downloadDir;
    private String appKey;
    private String docId;
    private String size;
    private String description;
    private String tips;
    private String[] screenshots;
    private Object tag;
    private int state;
    /**
     * 1 while queued for a free download slot, 0 once run starts the task; it is not stored in the
     * database.
     */
    private int waitState;
    /**
     * install sets it to 2.
     */
    private int installState;
    /**
     * Percent of the file's bytes, 0 to 100.
     */
    private float progress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTips() {
        return tips;
    }

    public String[] getScreenshots() {
        return screenshots;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getWaitState() {
        return waitState;
    }

    public void setWaitState(int waitState) {
        this.waitState = waitState;
    }

    public int getInstallState() {
        return installState;
    }

    public void setInstallState(int installState) {
        this.installState = installState;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Combined with downloadDir to give the package file's path, e.g. package com.example.game
     * gives com.example.game.apk.
     */
    public String getFileName() {
        return packageName + ".apk";
    }

    /**
     * A task whose file is gone while its state says part or all of it was downloaded (paused,
     * handed to the installer, downloaded) starts over.
     */
    public void refreshState() {
        // State 9 is left alone even though checkInstalled deletes the file; a state 8 task with
        // no file goes to 0 at progress 0.
        if ((state == 5 || state == 7 || state == 8) && !new File(downloadDir, getFileName()).exists()) {
            state = 0;
            progress = 0;
        }
    }
}
