/*
 * Routes work between one cached background pool and the main looper: postToWork runs a
 * BackgroundTask's blocking half on the pool, then posts its result back through postToMain.
 */
package com.quarkgame.foundation.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One per process: the main looper, and background threads for blocking work.
 */
public class GlobalThreadQueue {
    private static GlobalThreadQueue SharedInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads on demand, so tasks posted together run in parallel and not in
     * order.
     */
    private final ExecutorService mWorker = Executors.newCachedThreadPool();

    public static synchronized GlobalThreadQueue shareInstance() {
        if (SharedInstance == null)
            SharedInstance = new GlobalThreadQueue();
        return SharedInstance;
    }

    /**
     * Always posts, even from the main thread, so the runnable never runs on the caller's stack.
     */
    public void postToMain(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    public <Param, Result> void postToWork(final Param param, final BackgroundTask<Param, Result> task) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, the exception ends this pool runnable and
                // onPostExecute is never posted.
                final Result result = task.doInBackground(param);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecute(result);
                    }
                });
            }
        });
    }
}
