package com.garmevel.traxxaslink.util;

import java.util.Timer;
import java.util.TimerTask;

public class ManagedTimer {
    private Timer timer = new Timer();

    private TaskCompleteListener taskCompleteListener;

    private boolean isRepeating;
    private TimerTask currentTask;

    private long initialDelay;
    private long startTime;

    // Schedule new task which is repeated at fixed intervals
    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        stop();

        isRepeating = true;
        currentTask = new WrappedTimerTask(task, true);

        initialDelay = delay;
        startTime = System.currentTimeMillis();

        timer.schedule(currentTask, delay, period);
    }

    // Schedule new task which only runs once (after specified time)
    public void scheduleOnce(TimerTask task, long delay) {
        stop();

        isRepeating = false;
        currentTask = new WrappedTimerTask(task, false);

        initialDelay = delay;
        startTime = System.currentTimeMillis();

        timer.schedule(currentTask, delay);
    }

    // Stop the currently running task
    public void stop() {
        if (currentTask != null) {
            currentTask.cancel();
            timer.purge();
            currentTask = null;
        }
    }

    // Cancel all tasks and release resources
    public void dispose() {
        timer.cancel();
        timer = null;
    }

    // True if a task is still running
    public boolean isRunning() {
        return (currentTask != null);
    }

    // Returns time (in milliseconds) to next scheduled run
    // (only works for single-run tasks)
    public long timeRemaining() {
        if (isRepeating || !isRunning())
            return -1;

        return initialDelay - (System.currentTimeMillis() - startTime);
    }

    // Registers a listener for one-shot tasks
    public void setTaskCompleteListener(TaskCompleteListener listener) {
        taskCompleteListener = listener;
    }

    private class WrappedTimerTask extends TimerTask
    {
        private final TimerTask originalTask;
        private final boolean isRepeating;

        WrappedTimerTask(TimerTask task, boolean repeating)
        {
            originalTask = task;
            isRepeating = repeating;
        }

        @Override
        public void run() {
            originalTask.run();

            if (!isRepeating && currentTask == this)
                currentTask = null;

            if (!isRepeating && taskCompleteListener != null)
                taskCompleteListener.onTaskComplete();
        }
    }

    public interface TaskCompleteListener{
       void onTaskComplete();
    }
}
