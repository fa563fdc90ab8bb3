/*
 * An EditText that shows an icon in its right compound-drawable slot only while it has focus and
 * holds text. Taps on that icon go to a handler instead of the normal editing path. Focus changes
 * and text changes both feed setClearIconVisible, which swaps only the right drawable and keeps
 * the other three. It also offers a horizontal shake animation that carries a message to its
 * listener, and a helper that takes focus and raises the soft keyboard.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.R;

public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
    Activity activity;
    InputListener inputListener;
    private boolean focused;
    private FocusListener focusListener;
    private InputMethodManager inputManager;
    private Drawable clearDrawable;
    /**
     * Taps on the icon are passed to this handler as message 1 rather than handled inline.
     */
    private Handler handler = new ClearTextHandler(this);

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an Activity, since it is cast here and then used for the input
        // method service.
        this.activity = (Activity) context;
        this.inputManager = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        // Index 2 is the right drawable, so an icon set in the layout takes priority over the
        // default resource.
        this.clearDrawable = getCompoundDrawables()[2];
        if (this.clearDrawable == null) {
            this.clearDrawable = getResources().getDrawable(R.drawable.style_bg_delete_selector);
        }
        // Bounds must be set because setCompoundDrawables draws with the drawable's own bounds,
        // and zero bounds draw nothing.
        this.clearDrawable.setBounds(0, 0, this.clearDrawable.getIntrinsicWidth(), this.clearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // A touch counts as an icon tap when the icon shows and x lies between the start of the
        // right drawable area and the right padding. For width 300, total right padding 60 and
        // plain right padding 10, that is x between 240 and 290.
        if ((getCompoundDrawables()[2] != null) &&
                ((event.getX() > getWidth() - getTotalPaddingRight()) && (event.getX() < getWidth() - getPaddingRight()))) {
            handled = true;
        }
        if (handled) {
            this.handler.sendEmptyMessageDelayed(1, 100L);
        } else {
            // Exceptions from EditText touch handling are logged, and the event is reported as
            // unhandled.
            try {
                handled = super.onTouchEvent(event);
            } catch (Exception e) {
                BuyApplication.logger.log("===> ClearEditText error，" + e.getMessage());
                handled = false;
            }
        }
        return handled;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        this.focused = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
        if (this.focusListener != null) {
            hasFocus();
        }
    }

    private void setClearIconVisible(boolean visible) {
        Drawable rightDrawable = visible ? this.clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                rightDrawable,
                getCompoundDrawables()[3]);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text set while unfocused leaves the icon hidden until focus arrives.
        if (this.focused) {
            setClearIconVisible(s.length() > 0);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
    }

    public final void shake(String msg) {
        // Moves up to 10 px along x, and the interpolator swings it back and forth three times
        // over 500 ms.
        Animation shake = new TranslateAnimation(0.0F, 10.0F, 0.0F, 0.0F);
        shake.setInterpolator(new CycleInterpolator(3.0F));
        shake.setDuration(500L);
        shake.setAnimationListener(new ClearTextAnimationListener(this, msg));
        startAnimation(shake);
    }

    public final void showKeyboard() {
        // Focus must be possible and granted before the input method manager is asked to show the
        // keyboard.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        inputManager.showSoftInput(this, 0);
    }

    public static interface InputListener {
    }

    public static abstract interface FocusListener {
    }
}
