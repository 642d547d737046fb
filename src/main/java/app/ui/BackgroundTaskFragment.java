/*
 * Runs BaseTask jobs one at a time on the shared AsyncTask thread pool and queues any job started
 * while another is running. The fragment is retained across configuration changes, so the running
 * task and the queue outlive the activity. The activity must implement TaskListener, and it is
 * attached to and detached from the task as it comes and goes. runNextTask clears the current
 * task, then starts the most recently queued job or tells the listener that everything has
 * finished.
 */
package app.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.task.BaseTask;

import java.util.Stack;

public class BackgroundTaskFragment extends AnalyticsFragment implements BaseTask.TaskHost {

    final class PendingTask {
        BaseTask task;
        Bundle args;
    }

    protected Stack<PendingTask> pendingTasks;
    protected BaseTask.TaskListener listener;
    protected BaseTask<Bundle> task;
    protected boolean running = false;

    public BackgroundTaskFragment() {
        this.pendingTasks = new Stack<>();
        Log.d("mymy taskfragment create","yo");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (BaseTask.TaskListener) activity;
        if (this.task != null) this.task.attach(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps task and pendingTasks alive when the activity is recreated;
        // onAttach then hands the new activity to the task.
        this.setRetainInstance(true);
        running = false;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
        if (this.task != null) this.task.detach();
    }

    public final void startTask(Bundle args, BaseTask<Bundle> task) {
        if (!this.running) {
            this.task = task;
            this.task.setHost(this);
            this.running = true;
            try {
                // executeOnExecutor throws IllegalStateException for a task that has already run
                // or is running; the catch moves on to the next queued job so running does not
                // stay true.
                this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle[]{args});
            }catch (IllegalStateException e){
                e.printStackTrace();
                runNextTask();
            }
        } else {
            PendingTask pendingTask = new PendingTask();
            pendingTask.args = args;
            pendingTask.task = task;
            // pendingTasks is a Stack, so queued jobs start last-in first-out.
            this.pendingTasks.push(pendingTask);
            Log.d("push","yoy");
        }
    }

    public final void runNextTask() {
        this.running = false;
        this.task = null;
        synchronized(this.pendingTasks) {
            if (!this.pendingTasks.isEmpty()) {
                PendingTask task = this.pendingTasks.pop();
                this.startTask(task.args, task.task);
            } else if (this.listener != null) {
                this.listener.onAllFinished();
            }
        }
    }
}
