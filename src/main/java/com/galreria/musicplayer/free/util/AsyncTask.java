package com.galreria.musicplayer.free.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The part of android.os.AsyncTask the app uses. As there, tasks run one after another on a
 * background thread, onPreExecute runs on the thread that calls execute, and onPostExecute is
 * posted to the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncTask");
            // As a daemon, the worker thread does not keep the process's VM from exiting.
            t.setDaemon(true);
            return t;
        }
    });

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        // The handler is bound to the main looper whatever thread calls execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, the post below never happens and onPostExecute is not
                // called for that run.
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        // Nothing stops a second execute call; each call queues another run.
        return this;
    }
}
