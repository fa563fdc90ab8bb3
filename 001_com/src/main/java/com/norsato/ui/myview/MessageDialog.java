/*
 * Alert dialog with a title, a message and up to two text buttons, built from the dialog_alerts
 * layout. The class is itself a Dialog but puts nothing of its own on screen: all views live in an
 * inner Dialog it creates, and show, dismiss and the cancel setters forward to that inner dialog.
 * Callers set text and listeners and then call show, which runs build once to hide buttons that
 * have no listener and to align the message. A button click dismisses the inner dialog before
 * calling the matching listener.
 */
package com.norsato.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;

public final class MessageDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Ready-made listeners that call this object's own cancel. negativeHandler is installed as the
	 * default negative listener, so the negative button is shown unless setNegativeListener(null)
	 * is called.
	 */
	public final OnPositiveClickListener positiveHandler = new OnPositiveClickListener() {
		public final void onPositiveClick(MessageDialog d) {
			cancel();
		}
	};
	public final OnNegativeClickListener negativeHandler = new OnNegativeClickListener() {
		public final void onNegativeClick() {
			cancel();
		}
	};

	private OnNegativeClickListener negativeListener;
	private OnPositiveClickListener positiveListener;
	private TextView positiveButton;
	private TextView negativeButton;
	private CheckBox extraCheckBox;
	private TextView titleView;
	private TextView messageView;

	/**
	 * The dialog actually shown; it owns the layout that every view field above comes from.
	 */
	private Dialog dialog;
	/**
	 * Set by build so that show builds only once; listener changes made after the first show do
	 * not change button visibility unless build is called again.
	 */
	private boolean built;

	public MessageDialog(Context context) {
		this(context, null, null);
	}

	public MessageDialog(Context context, String title, String message) {
		super(context);
		this.negativeListener = negativeHandler;
		dialog = new Dialog(context, R.style.theme_list_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alerts);
		
		titleView = (TextView) dialog.findViewById(R.id.tv_title);
		messageView = (TextView) dialog.findViewById(R.id.tv_content);
		// When CacheUtils.isEmpty(title) is true the title text from the layout stays.
		if (!CacheUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		setMessage(message);
		positiveButton = (TextView) dialog.findViewById(R.id.tv_positive);
		negativeButton = (TextView) dialog.findViewById(R.id.tv_negative);
		extraCheckBox = (CheckBox) dialog.findViewById(R.id.cb_extra);
		// The check box is hidden here, and no method of this class shows it again.
		extraCheckBox.setVisibility(View.GONE);

		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);

		// By default a touch outside the dialog cancels it; setCanceledOnTouchOutside can change
		// this.
		dialog.setCanceledOnTouchOutside(true);
	}

	public final android.app.Dialog build() {
		// 设置positiveButton和negativeButton的显示方案
		LinearLayout.LayoutParams negativeParams = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		// Without a positive listener the positive button is hidden and the negative button loses
		// its 20dp right margin, so it stands alone.
		positiveButton.setVisibility(positiveListener == null ? View.GONE : View.VISIBLE); // 控制positiveButton是否显示
		negativeParams.rightMargin = positiveListener == null ? 0 : AppUtil.dpToPx(getContext().getResources()
				.getDisplayMetrics(), 20);
		negativeButton.setLayoutParams(negativeParams);
		negativeButton.setVisibility(negativeListener == null ? View.GONE : View.VISIBLE);
		built = true;

		// 控制信息内容的显示位置
		boolean shortInfo = CacheUtils.toText(messageView.getText()).length() < 10;
		// Example: a 9-character message is centered, a 10-character one is left-aligned.
		messageView.setGravity(shortInfo ? Gravity.CENTER : Gravity.LEFT);
		return dialog;
	}

	public final TextView setPositiveText(String text) {
		positiveButton.setText(text);
		return positiveButton;
	}

	/**
	 * 设置显示信息
	 */
	public final void setMessage(CharSequence message) {
		if (message != null) {
			messageView.setText(message);
		}
	}

	public final void useSmallMessage() {
		messageView.setTextSize(14.0F);
	}

	public final void onClick(View v) {
		dialog.dismiss();
		// The inner dialog closes before either listener runs; a click on a button with no
		// listener just closes it.
		if ((positiveButton == v) && (positiveListener != null)) {
			positiveListener.onPositiveClick(this);
		} else if ((negativeButton == v) && (negativeListener != null)) {
			negativeListener.onNegativeClick();
		}
	}

	public final void setPositiveListener(OnPositiveClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public final void setNegativeListener(OnNegativeClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	public final void show() {
		if (!built) {
			build();
		}
		dialog.show();
	}

	/**
	 * 控制对话框是否可取消
	 */
	@Override
	public final void setCancelable(boolean flag) {
		// Forwards to the inner dialog; if that dialog does not exist yet, the call does nothing.
		if (dialog != null) {
			dialog.setCancelable(flag);
		}
	}
	
	public final void setCanceledOnTouchOutside(boolean flag){
		dialog.setCanceledOnTouchOutside(flag);
	}

	/**
	 * Closes the inner dialog, the one that show puts on screen.
	 */
	@Override
	public final void dismiss() {
		dialog.dismiss();
	}

	public interface OnPositiveClickListener {
		void onPositiveClick(MessageDialog messageDialog);
	}

	public interface OnNegativeClickListener {
		void onNegativeClick();
	}
}
