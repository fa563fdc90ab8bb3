/*
 * A plain ImageView subclass with only the two standard constructors; it adds no behaviour, so it
 * inflates from XML like any ImageView.
 */
package com.norsato.scaleView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the full-screen QR code dialog (layout include_image). Its callers use only
 * ImageView's own members (setImageBitmap, setOnClickListener).
 */
public class GestureImageView extends ImageView {

	public GestureImageView(Context context) {
		super(context);
	}

	/**
	 * The (Context, AttributeSet) constructor is the one layout inflation calls.
	 */
	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
