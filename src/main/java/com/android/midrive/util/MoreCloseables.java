/*
 * Releases cursors, file descriptors, streams, HTTP requests and HTTP entities without throwing.
 * Failures are logged as warnings only when a non-empty tag is given. The cursor and HTTP variants
 * catch any Exception. The descriptor and Closeable variants catch only IOException, so runtime
 * exceptions still reach the caller.
 */
package com.android.midrive.util;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

public class MoreCloseables {
	
	public static void closeQuietly(String logTag, Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception ex) {
				if(!TextUtils.isEmpty(logTag))
					Log.w(logTag, "Error on close.", ex);
			}
		}
	}

	public static void closeQuietly(String logTag, AssetFileDescriptor afd) {
		if (afd != null) {
			try {
				afd.close();
			} catch (IOException ex) {
				if(!TextUtils.isEmpty(logTag))
					Log.w(logTag, "Error on close.", ex);
			}
		}
	}

	public static void closeQuietly(String logTag, Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				if(!TextUtils.isEmpty(logTag))
					Log.w(logTag, "Error on close.", ex);
			}
		}
	}
	
	/**
	 * A request is released by aborting it, not by closing it.
	 */
	public static void closeQuietly(String logTag, HttpRequestBase request) {
		if (request != null) {
			try{
				request.abort();
			}catch(Exception ex){
				if(!TextUtils.isEmpty(logTag))
					Log.w(logTag, "Error on abort.", ex);
			}
		}
	}
	
	/**
	 * Consuming the entity drains its content. A SocketException here is ignored without logging,
	 * even when a tag is given.
	 */
	public static void closeQuietly(String logTag, HttpEntity entity) {
		try {
			if (entity != null) {
				entity.consumeContent();	
			}
		} catch(SocketException ex){
		} catch (Exception ex) {
			if(!TextUtils.isEmpty(logTag))
				Log.w(logTag, "Error on consumeContent.", ex);
		}
	}
}
