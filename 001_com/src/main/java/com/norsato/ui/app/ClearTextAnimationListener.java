package com.norsato.ui.app;

import android.view.animation.Animation;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;

final class ClearTextAnimationListener implements Animation.AnimationListener {
    
    @Override
    public final void onAnimationStart(Animation animation) {
        // shouldClear is always true from the constructor, so the keyboard is always shown when
        // the animation starts.
        if (shouldClear) {
            editText.showKeyboard();
        }
        // An empty message shows no toast, and only the keyboard comes up.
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
        shouldClear = true;
        this.text = text;
    }
    
    final ClearEditText editText;
    private final boolean shouldClear;
    private final String text;
}
