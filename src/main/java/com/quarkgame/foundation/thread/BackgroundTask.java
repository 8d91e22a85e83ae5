/*
 * The value that doInBackground returns goes unchanged to onPostExecute, so both halves must
 * accept null.
 */
package com.quarkgame.foundation.thread;

import androidx.annotation.Nullable;

/**
 * Work for GlobalThreadQueue.postToWork: doInBackground runs on a background thread, then
 * onPostExecute gets its result on the main looper.
 */
public abstract class BackgroundTask<Param, Result> {
    @Nullable
    protected abstract Result doInBackground(@Nullable Param param);

    protected abstract void onPostExecute(@Nullable Result result);
}
