/*
 * An image button that takes focus and does not show its pressed state while its parent view is
 * pressed.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ImageButton extends android.widget.ImageButton {
	@SuppressWarnings("deprecation")
	public ImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setFocusable(true);
	}

	@Override
	protected boolean onSetAlpha(int alpha) {
		// Returning false means this view does not apply alpha to its image itself.
		return false;
	}

	@Override
	public void setPressed(boolean pressed) {
		// 父控件已按下时不跟随显示按下状态
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}

}
