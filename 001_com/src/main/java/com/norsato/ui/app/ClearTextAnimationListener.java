/*
 * Listens to an animation of the clearable text field: at its start it shows the field's keyboard
 * and, when the text given at construction is not empty, a short toast with that text on the
 * field's activity; repeat and end do nothing.
 */
package com.norsato.ui.app;

import android.view.animation.Animation;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;

final class ClearTextAnimationListener implements Animation.AnimationListener {
    
    @Override
    public final void onAnimationStart(Animation animation) {
        // showKeyboard is always true from the constructor, so the keyboard is always shown when
        // the animation starts.
        if (showKeyboard) {
            editText.showKeyboard();
        }
        if (!CacheUtils.isEmpty(text)) {
            AppUtil.showToast(editText.activity, text, Toast.LENGTH_SHORT);
        }
    }
    
    @Override
    public final void onAnimationRepeat(Animation animation) {}
    
    @Override
    public final void onAnimationEnd(Animation animation) {}
    
    ClearTextAnimationListener(ClearEditText editText, String text) {
        this.editText = editText;
        showKeyboard = true;
        this.text = text;
    }
    
    final ClearEditText editText;
    private final boolean showKeyboard;
    private final String text;
}
