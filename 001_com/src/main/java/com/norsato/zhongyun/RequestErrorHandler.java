/*
 * Turns failed and completed remote calls into Response objects for the remote client. handleError
 * sorts the exception into a negative status code and a UI error level, and logs it. Its finally
 * block then sends that level to the UI helper. handleResponse records activity on the core and
 * shows server-side error text. Both methods work on the AppCore passed in, and connectivity
 * failures reset its lastActiveTime.
 */
package com.norsato.zhongyun;

import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.RemoteClient;
import com.norsato.mobile.remote.RemoteException;
import com.norsato.mobile.remote.Request;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.stream.TernEncoder;
import com.norsato.tern.stream.TernStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

final class RequestErrorHandler implements RemoteClient.ResponseHandler {
	final AppCore center;

	RequestErrorHandler(AppCore appCore) {
		this.center = appCore;
	}

	@Override
	public final Response handleError(Exception error, Request request) {
		// Stays 0 when no UI status should be sent; each branch sets it before returning so the
		// finally block sees the final value.
		int errLevel = 0;
		try {
			BuyApplication.logger.error(new StringBuilder(String.valueOf(error
					.toString())).append(" ==>").append(request.method)
					.append("(")
					.append(center.application.getNetworkInfo()).append(")")
					.toString());
			if ((error instanceof ConnectTimeoutException)
					|| (error instanceof SocketTimeoutException)) {
				errLevel = 2; // 连接超时
				return new Response(request.id, -61440, error
						.toString());
			} else if ((error instanceof SocketException)
					|| (error instanceof UnknownHostException)
					|| (error instanceof NoHttpResponseException)) {
				// -1 clears the core's record of recent activity after a connectivity failure.
				center.lastActiveTime = -1L;
				errLevel = 1; // 网络不可用
				return new Response(request.id, -61440, error.toString());
			} else if (error instanceof FileNotFoundException) {
				// Only this branch can leave the level at 0: a missing resource on a request that
				// does not allow unnotify still returns -53248 but sends no status message.
				if (request.isUnnotifyAllowed()) {
					errLevel = 5; // 资源未找到
				}
				return new Response(request.id, -53248, error
						.toString());
			} else if (error instanceof RemoteException) {
				errLevel = 3; // 远程调用异常
				return new Response(request.id, -61440, error.toString());
			} else {
				errLevel = 4; // 内部异常
				try {
					// Serializes the request with the core's encoder so its contents can be logged
					// next to the exception.
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					TernStreamWriter bufferWriter = new TernStreamWriter(out);
					TernEncoder encoder = TernEncoder.wrap(center.getConfig());
					encoder.begin(bufferWriter);
					encoder.addObject(request, RemoteClient.REQUEST_MAPPER);
					encoder.commit();
					final byte[] buffer = out.toByteArray();
					out.close();
					StringBuilder message = new StringBuilder();
					message.append("hex stream:");
					// Caps the dump at the first 1024 bytes, decoded with the platform default
					// charset.
					if (buffer.length > 1024) {
						message.append(new String(buffer, 0, 1024));
					} else {
						message.append(new String(buffer));
					}
					message.append("\n");
					BuyApplication.logger.error(CacheUtils.describe(error, message)
							.toString());
				} catch (Exception e) {
					BuyApplication.logger.error(error.toString(), error);
				}
				return new Response(request.id, -57344, error
						.toString());
			}
		} finally { /* 告诉UI发生错误 */
			// Runs after the return value is built, and is skipped on the scheduler's own thread
			// or when the request has notifications off.
			if (errLevel != 0 && !center.scheduler.isRunningHere()
					&& request.isNotifyEnabled()) {
				center.application.getUiHelper().sendStatusMessage(errLevel);
			}
		}
	}

	@Override
	public final Response handleResponse(Response response, Request request) {
		center.onActivity();
		int size = request.params.length;
		final int status = response.status;
		if (status != 0) {
			// 服务端异常处理
			if (size == 0
					|| (request.params[size - 1] != Param.UNNOTIFY)) {
				center.application.getUiHelper().postText(
						CacheUtils.toText(response.result));
			}
		}
		return response;
	}
}
