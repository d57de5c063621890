/*
 * Base for drive requests that checks each named argument in its constructor before any subclass
 * code runs.
 */
package com.xiaomi.drivesdk.request;

import android.util.Pair;

import com.xiaomi.micloudsdk.request.RequestBase;
import com.xiaomi.micloudsdk.utils.CheckParam;
import com.xiaomi.opensdk.exception.UnretriableException;

/**
 * Basic drive sdk request class.
 */
public abstract class DriveRequestBase extends RequestBase {
    private static final String TAG = DriveRequestBase.class.getSimpleName();

    public DriveRequestBase(Pair<String, Object>... pairs) throws UnretriableException {
        // Each pair is a parameter name and its value; Integer, Long and String values go to their
        // typed CheckParam overloads, and anything else, null included, goes to the Object
        // overload. A check that throws aborts construction.
        for (Pair<String, Object> pair : pairs) {
            if (pair.second instanceof Integer) {
                CheckParam.checkParamValid(pair.first, (Integer) pair.second);
            } else if (pair.second instanceof Long) {
                CheckParam.checkParamValid(pair.first, (Long) pair.second);
            } else if (pair.second instanceof String) {
                CheckParam.checkParamValid(pair.first, (String) pair.second);
            } else {
                CheckParam.checkParamValid(pair.first, pair.second);
            }
        }
    }
}
