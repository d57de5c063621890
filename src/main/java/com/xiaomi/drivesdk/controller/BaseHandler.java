/*
 * Gives handler subclasses a single entry point for sending a prepared request and getting back
 * the server's raw JSON reply.
 */
package com.xiaomi.drivesdk.controller;

import com.xiaomi.drivesdk.request.DriveRequestBase;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import org.json.JSONObject;

public class BaseHandler {
	/**
	 * Passes straight to DriveRequest.requestServer; the reply still needs CheckResult.checkError,
	 * which this does not call.
	 */
	protected static JSONObject processRequest(String requestUrl,DriveRequestBase driveRequestBase)
            throws UnretriableException, RetriableException, AuthenticationException{

        return DriveRequest.requestServer(requestUrl,driveRequestBase);
    }
}
