package com.quanoren.aw.android.ui.task;

import com.quanoren.aw.android.api.exception.ApiException2;

/**
 * Holds either the value or the error that a task's background work delivers back to the UI.
 */
public class TaskResult<T> {

    /**
     * Exactly one constructor runs, so the other field stays null. A success with a null value is
     * valid, as for Void tasks.
     */
    private T value;
    private ApiException2 error;

    public TaskResult(T value) {
        this.value = value;
    }

    public TaskResult(ApiException2 error) {
        this.error = error;
    }

    public T getValue() {
        return value;
    }

    public ApiException2 getError() {
        return error;
    }

}
