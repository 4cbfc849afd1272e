/*
 * Stand-in for the download listener of the library io.github.azhon:appupdate, which no registry
 * here serves: only the callback that the app overrides.
 */
package com.azhon.appupdate.listener;

public abstract class OnDownloadListenerAdapter {

    /**
     * Called on the main thread as the download goes on: max is the whole size in bytes (-1 when
     * the server gives none), progress the bytes written so far.
     */
    public void downloading(int max, int progress) {
    }
}
