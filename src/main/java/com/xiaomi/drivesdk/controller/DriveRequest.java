/*
 * Sends a prepared DriveRequestBase to a URL through the micloud Request helper and returns the
 * parsed JSON reply without checking its code.
 */
package com.xiaomi.drivesdk.controller;

import android.util.Log;

import com.xiaomi.drivesdk.request.DriveRequestBase;
import com.xiaomi.micloudsdk.request.Request;
import com.xiaomi.micloudsdk.utils.NetworkUtils;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveRequest {

    private static final String TAG = "DriveRequest";

    public static JSONObject requestServer(String requestUrl, DriveRequestBase driveRequestBase)
            throws UnretriableException, RetriableException, AuthenticationException {
        JSONObject resultJSON;
        try {
            // Logs the full URL and parameter map at debug level, so anything in the params
            // appears in the log.
            Log.d(TAG, "url:" + requestUrl + "\nrequestParamMap:" + driveRequestBase.getParamsMap());
            // useGet picks GET, otherwise POST; a JSONException from parsing becomes unretriable.
            resultJSON = Request.requestServer(requestUrl,
                    driveRequestBase.useGet() ? NetworkUtils.HttpMethod.GET:NetworkUtils.HttpMethod.POST,
                    driveRequestBase.getParamsMap(),null);
            Log.d(TAG, "resultJSON:" + resultJSON);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
        return resultJSON;
    }
}
