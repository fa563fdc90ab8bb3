/*
 * A Gallery whose onFling does nothing and returns false, so lifting the finger after a swipe
 * starts no extra scrolling; drags still scroll normally.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 选项卡
 * Android默认使用Gallery在滚动的时候是有惯性的。这会使Gallery使用fling() 方法来进行滚动。如果要去除这个效果，我们可以重载这个方法，什么都不做。
 */
public class OptionsGallery extends Gallery {
	public OptionsGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
