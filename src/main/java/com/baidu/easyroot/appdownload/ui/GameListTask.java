/*
 * A Runnable that calls the activity's fetchGames on whichever thread runs it, to load the game
 * list.
 */
package com.baidu.easyroot.appdownload.ui;

class GameListTask implements Runnable {
    private final GameDownloadActivity activity;

    GameListTask(GameDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.fetchGames();
    }
}
