package com.norsato.ui.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;

/**
 * 根据状态码以提示框显示网络相关的提示文字
 */
public final class NetworkMessageHandler extends Handler {

	public NetworkMessageHandler(Application application) {
		this.application = application;
	}

	@Override
	public final void handleMessage(Message message) {
		// Blank or whitespace-only text shows nothing. Otherwise the untrimmed text is shown, with
		// arg1 passed through to showToast.
		String s = CacheUtils.toText(message.obj).trim();
		if (s.length() > 0)
			AppUtil.showToast(application, CacheUtils.toText(message.obj), message.arg1);
	}

	/**
	 * Code 5 is a lost login and also broadcasts filter_verify_error. Code 1 is network trouble, 2
	 * a timeout, 3 a busy server and 4 a generic error. Other codes send a message whose obj stays
	 * unset. arg1 is the toast duration, Toast.LENGTH_LONG only for the more serious notices.
	 */
	public final void sendStatusMessage(int statusCode) {

		Message message = new Message();
		message.arg1 = Toast.LENGTH_SHORT;
		switch (statusCode) {
		case 5:
			message.obj = "掉线了，请重新登录试试~";
			message.arg1 = Toast.LENGTH_LONG;

			application
					.sendBroadcast(new Intent(
							"filter_verify_error"));

			break;
		case 1:
			// Code 1 separates having no connection at all from being connected on a poor network.
			if (!isNetworkConnected()) {
				message.obj = "无网络连接";
				message.arg1 = Toast.LENGTH_LONG;
			} else {
				message.obj = "咳咳…您的网络好像不大好";
			}
			break;
		case 2:
			message.obj = "连接超时";
			break;
		case 3:
			message.obj = "服务器忙";
			break;
		case 4:
			message.obj = "额…出错了，我们正在查看发生了什么…";
			break;
		}
		sendMessage(message);
	}

	private boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) application
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfos[] = connectivityManager
					.getAllNetworkInfo();
			if (networkInfos != null) {
				// Any one connected interface counts as connected.
				for (int i = 0; i < networkInfos.length; i++)
					if (networkInfos[i].isConnected())
						return true;

			}
		}
		return false;
	}

	/**
	 * Always shown with Toast.LENGTH_LONG. Blank text is dropped by handleMessage.
	 */
	public final void postText(String text) {
		Message message = new Message();
		message.obj = text;
		message.arg1 = Toast.LENGTH_LONG;
		sendMessage(message);
	}

	private Application application;
}
