/*
 * Base for queued operations: run() pushes a task onto BaseActivity's queue and then calls
 * execute(); completed() pops that task.
 */
package nl.ralmevio.android.deviceprofiler.service.profilerwebservices;

import nl.ralmevio.android.deviceprofiler.activity.BaseActivity;

public abstract class ProgressOperation implements Runnable {
    boolean completed;

    @Override
    public void run() {
        BaseActivity.pushTaskToQueue();
        execute();
    }

    abstract void execute();

    public void completed() {
        // The flag makes repeated calls pop the queue only once.
        if (!completed) {
            completed = true;
            BaseActivity.popTaskFromQueue();
        }
    }
}
