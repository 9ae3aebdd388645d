/*
 * Each step's callback gets the previous step's return value and passes its own on to the next;
 * the first step gets null. runStep schedules a step on the main looper or on a shared cached
 * pool, and only when it returns schedules the next, so steps never overlap but may run on
 * different threads. steps is public, so a TaskStep with MAIN can be added directly; then() only
 * adds background steps.
 */
package com.duapps.ad.v;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Steps run one after another, each given the result of the one before: a step added with
 * then() runs on a background thread, a TaskStep with thread 0 on the main thread. A step that
 * throws ends the chain.
 */
public class TaskChain<T> {
    private static final String TAG = "TaskChain";
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public interface TaskCallback<R> {
        R run(Object in);
    }

    public static class TaskStep {
        public static final int MAIN = 0;
        public static final int BACKGROUND = 1;
        final int thread;
        final TaskCallback<?> callback;

        public TaskStep(int thread, TaskCallback<?> callback) {
            this.thread = thread;
            this.callback = callback;
        }
    }

    public final List<TaskStep> steps = new ArrayList<TaskStep>();

    public TaskChain<T> then(TaskCallback<?> callback) {
        steps.add(new TaskStep(TaskStep.BACKGROUND, callback));
        return this;
    }

    public void execute() {
        runStep(0, null);
    }

    private void runStep(final int index, final Object in) {
        // Past the last step the chain stops quietly, and an empty chain does nothing.
        if (index >= steps.size()) {
            return;
        }
        final TaskStep step = steps.get(index);
        Runnable work = new Runnable() {
            @Override
            public void run() {
                Object out;
                try {
                    out = step.callback.run(in);
                } catch (RuntimeException e) {
                    Log.w(TAG, "step " + index + " failed", e);
                    return;
                }
                runStep(index + 1, out);
            }
        };
        if (step.thread == TaskStep.MAIN) {
            new Handler(Looper.getMainLooper()).post(work);
        } else {
            BACKGROUND.execute(work);
        }
    }
}
