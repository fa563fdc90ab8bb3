/*
 * Empties the clearable text field whenever any message arrives; the message's what, arguments and
 * object are not read, so every message has the same effect.
 */
package com.norsato.ui.app;

import android.os.Handler;
import android.os.Message;

final class ClearTextHandler extends Handler {
    
    @Override
    public final void handleMessage(Message message) {
        editText.setText(null);
        if (editText.inputListener != null) {
            ClearEditText.InputListener listener = editText.inputListener;
        }
    }
    
    ClearTextHandler(ClearEditText editText) {
        this.editText = editText;
    }
    
    final ClearEditText editText;
}
