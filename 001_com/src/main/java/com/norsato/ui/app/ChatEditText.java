/*
 * An EditText that empties itself when a touch lands on its right-hand compound drawable, and
 * records whether it has focus. The constructor registers the view as its own focus listener and
 * text watcher; the watcher methods and onSelectionChanged have empty bodies.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ChatEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
	private boolean focused;
	private TextListener listener;
	private InputMethodManager imm;
	private Activity activity;

	public interface TextListener {}

	public ChatEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The context must be an Activity, or this cast fails.
		this.activity = (Activity) context;
		this.imm = (InputMethodManager) this.activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean clearTouched = false;
		// a touch on the right-hand drawable clears the text
		if (getCompoundDrawables()[2] != null) {
			// The touch counts as hitting the drawable when x lies between the start of the total
			// right padding, which includes the drawable, and the plain right padding.
			clearTouched = (event.getX() > (getWidth() - getTotalPaddingRight()))
					&& (event.getX() < (getWidth() - getPaddingRight()));
			if (clearTouched) setText("");
		}
		// A touch on the drawable is consumed, so it never reaches the normal EditText touch
		// handling.
		return clearTouched ? true : super.onTouchEvent(event);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Mirrors the latest focus state reported to this listener.
		this.focused = hasFocus;
		if (null != this.listener) {
			this.hasFocus();
		}
	}
}
