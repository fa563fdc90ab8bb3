/*
 * When its dialog is cancelled, cancels the bound task with true and then runs the task's onCancel
 * hook.
 */
package com.norsato.zhongyun.ui;

import android.content.DialogInterface;

final class FragmentBaseCancelListener implements DialogInterface.OnCancelListener {
	final FragmentBaseActivity.BaseTask task;

	FragmentBaseCancelListener(FragmentBaseActivity.BaseTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
        task.cancel(true);
        task.onCancel();
    }
}
