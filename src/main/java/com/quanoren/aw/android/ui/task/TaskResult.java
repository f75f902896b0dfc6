package com.quanoren.aw.android.ui.task;

import com.quanoren.aw.android.api.exception.AnywhereException;

/**
 * Holds either the value or the error that a task's background work delivers back to the UI.
 */
public class TaskResult<T> {

    /**
     * Exactly one constructor runs, so the other field stays null. A success with a null value is
     * valid, as for Void tasks.
     */
    private T value;
    private AnywhereException error;

    public TaskResult(T value) {
        this.value = value;
    }

    public TaskResult(AnywhereException error) {
        this.error = error;
    }

    public T getValue() {
        return value;
    }

    public AnywhereException getError() {
        return error;
    }

}
