/*
 * Keeps at most one LandingLoadAsync task in a static field; checkUpdate starts a new one unless
 * one is already running.
 */
package com.renbevo.video.downloader.commons;

import android.content.Context;
import android.os.AsyncTask;

public class UpddateHandler {

    private static LandingLoadAsync _instance;

    public static void checkUpdate(
            Context context, ILoadReciver dataReceiver) {

        // A running task is kept and the call returns. A pending task is cancelled and replaced,
        // and a finished one is simply replaced.
        if (_instance != null && _instance.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            if (_instance.getStatus() == android.os.AsyncTask.Status.RUNNING) {
                return;
            }

            _instance.cancel(true);
        }

        _instance = new LandingLoadAsync(context, dataReceiver);
        _instance.execute();
    }

    /**
     * Cancels and drops only an unfinished task; a finished one stays referenced.
     */
    public static void destroy() {
        if (_instance != null && _instance.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            _instance.cancel(true);
            _instance = null;
        }
    }

    public interface ILoadReciver {
        void onDataReceived(boolean b);
    }
}
