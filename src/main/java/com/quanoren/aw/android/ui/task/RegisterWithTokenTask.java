/*
 * Background task that registers with the server named by target, the string held by
 * StringArgTask, and reports only success or failure.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;

public class RegisterWithTokenTask extends StringArgTask {

    public RegisterWithTokenTask(
            TaskCallback<Void> delegateCallback, String target, AppCompatActivity context) {
        super(delegateCallback, target, context);
    }

    /**
     * Registers at the server target by a client certificate login. Any AnywhereException becomes
     * a failed result, and certificate errors are routed to BaseTask's dialogs.
     */
    @Override
    protected TaskResult<Void> computeResult() {
        TaskResult<Void> result;
        try {
            HcpAnywhereApplication application =
                    (HcpAnywhereApplication) getContext().getApplication();
            // target comes from the StringArgTask constructor and is passed on unchanged.
            application.registerWithToken(getContext(), target);
            result = new TaskResult<>((Void) null);
        } catch (AnywhereException e) {
            result = new TaskResult<>(e);
        }
        return result;
    }

}
