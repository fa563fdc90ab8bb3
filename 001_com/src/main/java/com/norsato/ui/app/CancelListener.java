/*
 * Ties the cancel event of a loading dialog to the one LoadingTask held in its field.
 */
package com.norsato.ui.app;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog cancels the task with interruption allowed, then runs its onCancel
 * hook.
 */
final class CancelListener implements DialogInterface.OnCancelListener {
    final MyTabActivity.LoadingTask task;

    CancelListener(MyTabActivity.LoadingTask task) {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // cancel(true) runs first, so onCancel runs on a task that is already marked cancelled.
        task.cancel(true);
        task.onCancel();
    }
}
