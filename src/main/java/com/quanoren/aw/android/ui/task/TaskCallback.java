/*
 * Receives a task's outcome: the value on success, otherwise the error.
 */
package com.quanoren.aw.android.ui.task;

import com.quanoren.aw.android.api.exception.AnywhereException;

public interface TaskCallback<T> {

    void onSuccess(T result);

    void onError(AnywhereException error);

}
