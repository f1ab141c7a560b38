package app.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A small AsyncTask: onPreExecute on the calling thread, doInBackground on the executor, then
 * onPostExecute on the main thread unless the task was cancelled.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {
    public enum TaskStatus {PENDING, RUNNING, FINISHED}

    /**
     * Where doInBackground runs. Shared by all tasks, one at a time, in the order they start.
     */
    public static Executor executor = Executors.newSingleThreadExecutor();

    public volatile TaskStatus status = TaskStatus.PENDING;
    public volatile boolean cancelled;

    public TaskStatus getStatus() {
        return status;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return status != TaskStatus.FINISHED;
    }

    @SafeVarargs
    public final AsyncTaskBase<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = cancelled ? null : doInBackground(params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        status = TaskStatus.FINISHED;
                        if (!cancelled)
                            onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }
}
