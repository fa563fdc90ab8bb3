/*
 * Dialog negative-button listener whose only action is dismissing the MessageDialog passed to its
 * constructor, leaving the activity untouched.
 */
package com.norsato.zhongyun.ui;

import com.norsato.ui.myview.MessageDialog;

final class DismissCallback implements MessageDialog.OnNegativeClickListener {

    final OrderPayActivity activity;
    private final MessageDialog dialog;

    DismissCallback(OrderPayActivity activity, MessageDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onNegativeClick() {
        dialog.dismiss();
    }
}
