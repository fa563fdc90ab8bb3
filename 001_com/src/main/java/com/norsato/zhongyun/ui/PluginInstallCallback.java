/*
 * Positive-button listener that tries to install the payment plugin and shows a failure popup when
 * installPayPlugin returns false; it does not dismiss the dialog itself.
 */
package com.norsato.zhongyun.ui;

import com.norsato.ui.myview.MessageDialog;

final class PluginInstallCallback implements MessageDialog.OnPositiveClickListener {

    final OrderPayActivity activity;

    PluginInstallCallback(OrderPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick(MessageDialog dialog) {
        if (!activity.installPayPlugin(activity)) {
            activity.showPopup("银联支付插件安装失败");
        }
    }
}
