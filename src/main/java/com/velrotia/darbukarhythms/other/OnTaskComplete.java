package com.velrotia.darbukarhythms.other;

/**
 * Callback of the server tasks: receives the task's result string on the main thread.
 */
public interface OnTaskComplete {
    void onTaskCompleted(String result);
}
