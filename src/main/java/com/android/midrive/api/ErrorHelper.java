/*
 * Classifies throwables raised during drive operations: isNetworkException reports whether a
 * failure came from the socket or HTTP layer, and isInterrupted and handleInterruptException
 * detect thread interruption hidden inside I/O exceptions. The two interruption methods apply the
 * same three checks; one returns the converted InterruptedException or null, the other throws it.
 */
package com.android.midrive.api;

import cn.raldemex.android.exception.NetworkException;

import java.io.InterruptedIOException;
import java.net.HttpRetryException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ConnectionPendingException;

import javax.net.ssl.SSLException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class ErrorHelper {

	public static boolean isNetworkException(Throwable e) {
		boolean isNetworkException = false;
		if (e != null) {
			// 剥掉异常类
			if (e instanceof MiException && e.getCause() != null) {
				// Only one MiException layer is removed; a MiException whose cause is another
				// MiException is then tested as a MiException and yields false.
				e = e.getCause();
			}

			// SocketException also matches its subclasses such as ConnectException, so refused
			// connections count as network errors. A null argument returns false.
			if (e instanceof SocketException // 包含PortUnreachableException
					|| e instanceof ConnectTimeoutException
					|| e instanceof ConnectionPendingException
					|| e instanceof SocketTimeoutException
					|| e instanceof ConnectionClosedException
					|| e instanceof HttpRetryException // 非 retryable request
					|| e instanceof NoHttpResponseException // 目标或代理服务无回应
					|| e instanceof ProtocolException
					|| e instanceof ClientProtocolException
					|| e instanceof SSLException
					|| e instanceof UnknownHostException
					|| e instanceof UnknownServiceException
					|| e instanceof HttpException
					|| e instanceof NetworkException) {
				isNetworkException = true;
			}
		}
		return isNetworkException;
	}

	/**
	 * 如果是被中断转换成InterruptedException异常
	 */
	public static InterruptedException isInterrupted(Throwable e) {
		// Returns null when the throwable shows no interruption, including for null input.
		// MiException wrappers are not unwrapped here, unlike in isNetworkException.
		InterruptedException interruptedException = null;
		if (e != null) {
			// SocketTimeoutException and ConnectTimeoutException both extend
			// InterruptedIOException, so the third branch excludes them explicitly; without that,
			// timeouts would be reported as interruptions. initCause returns Throwable, hence the
			// casts.
			if (e instanceof InterruptedException) {
				// 有些函数会清除中断状态切只抛出异常
				interruptedException = (InterruptedException) e;
			} else if (e instanceof ClosedByInterruptException) {
				// 中断导致IO错误
				interruptedException = (InterruptedException) new InterruptedException().initCause(e);
			} else if (e instanceof InterruptedIOException &&
					!(e instanceof ConnectTimeoutException)
					&& !(e instanceof SocketTimeoutException)) {
				// 中断时或中断发生后的IO操作抛出InterruptedIOException，非timeout的。
				interruptedException = (InterruptedException) new InterruptedException().initCause(e);
			}
		}
		return interruptedException;
	}

	/**
	 * Throws the same InterruptedException that isInterrupted would return, keeping the original
	 * throwable as cause when converting; returns normally for null or non-interrupt input.
	 */
	public static void handleInterruptException(Throwable e)
			throws InterruptedException {
		if (e != null) {
			if (e instanceof InterruptedException) {
				// 有些函数会清除中断状态切只抛出异常
				throw (InterruptedException) e;
			} else if (e instanceof ClosedByInterruptException) {
				// 中断导致IO错误
				throw (InterruptedException) new InterruptedException().initCause(e);
			} else if (e instanceof InterruptedIOException &&
					!(e instanceof ConnectTimeoutException)
					&& !(e instanceof SocketTimeoutException)) {
				// 中断时或中断发生后的IO操作抛出InterruptedIOException，非timeout的。
				throw (InterruptedException) new InterruptedException().initCause(e);
			}
		}
	}
}
