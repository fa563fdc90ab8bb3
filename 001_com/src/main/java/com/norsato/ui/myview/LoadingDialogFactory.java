/*
 * Builds a loading dialog entirely in code: a LinearLayout holding an animated spinner image and a
 * line of text, placed in a Dialog with the loading_dialog style and window animations. The
 * TextView of the last dialog built is kept in a static field so that setLoadingText can change
 * its text. Each createLoadingDialog call replaces that field, so only the most recent dialog's
 * text can be reached that way.
 */
package com.norsato.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.norsato.zhongyun.R;

/**
 * 创建加载对话框
 *
 */
public final class LoadingDialogFactory {

	/**
	 * Text view of the most recently created dialog; null until createLoadingDialog has run once.
	 */
	private static TextView loadingText;
	
	
	/**
	 * Does nothing before any dialog has been built.
	 */
	private static void setLoadingText(String text) {
		if (loadingText != null)
			loadingText.setText(text);
	}

	/**
	 * cancelable sets whether the back key can cancel the dialog. A touch outside never cancels it.
	 * horizontal chooses a horizontal layout, icon left of the text, over a vertical one, with
	 * the icon above.
	 */
	public static Dialog createLoadingDialog(Context context, String message,boolean cancelable,boolean horizontal) {
		//参数：宽度、高度
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//线性布局
		LinearLayout linearLayout = new LinearLayout(context);
		//获取资源
		Resources res = context.getResources();
		Drawable drawable = res.getDrawable(R.drawable.style_dialog_process);
		linearLayout.setBackgroundDrawable(drawable);

		// All margins below are raw pixel values, not dp, so their size on screen changes with
		// screen density.
		if (horizontal) {
			// 设置线性布局的布局方向
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			textParams.setMargins(10, 0, 45, 0);
			imageParams.setMargins(45, 25, 0, 25);
		} else {
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			textParams.setMargins(13, 8, 13, 38);
			imageParams.setMargins(85, 45, 85, 10);
		}
		//设置线性布局的重心
		linearLayout.setGravity(Gravity.CENTER);
		//图形显示控件
		ImageView img = new ImageView(context);
		img.setImageResource(R.drawable.refresh_loading);

		//创建显示文字的控件
		loadingText = new TextView(context);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 13f); 
		// Default text, replaced just below only when message is non-null and not empty.
		setLoadingText("请稍候");
		loadingText.setTextColor(Color.parseColor("#349f70"));
		loadingText.setId(R.id.processtextid);
		img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		if (message != null && !"".equals(message)) {
			setLoadingText(message);
		}

		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		//将图形显示和字体添加到布局当中
		linearLayout.addView(img, imageParams);
		linearLayout.addView(loadingText, textParams);
		dialog.setContentView(linearLayout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		//设置窗口动画
		Window window = dialog.getWindow();
		// Sets the enter and exit animations for the dialog window when it is shown and dismissed.
		window.setWindowAnimations(R.style.dialogWindowAnim);
		return dialog;
	}

}
