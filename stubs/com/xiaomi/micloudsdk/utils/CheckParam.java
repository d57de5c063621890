package com.xiaomi.micloudsdk.utils;

import android.text.TextUtils;

import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.Collection;

/**
 * Stand-in for the cloud SDK's CheckParam: the parameter checks this app calls. A checkParamValid
 * failure stops a request before anything is sent.
 */
public class CheckParam {

    public static void checkParamValid(String name, Integer value) throws UnretriableException {
        if (value == null || value < 0) {
            throw new UnretriableException("invalid parameter " + name + ": " + value);
        }
    }

    public static void checkParamValid(String name, Long value) throws UnretriableException {
        if (value == null || value < 0) {
            throw new UnretriableException("invalid parameter " + name + ": " + value);
        }
    }

    public static void checkParamValid(String name, String value) throws UnretriableException {
        if (TextUtils.isEmpty(value)) {
            throw new UnretriableException("invalid parameter " + name + ": empty");
        }
    }

    /**
     * Any other type: null is rejected, and so is an empty collection.
     */
    public static void checkParamValid(String name, Object value) throws UnretriableException {
        if (value == null) {
            throw new UnretriableException("invalid parameter " + name + ": null");
        }
        if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
            throw new UnretriableException("invalid parameter " + name + ": empty");
        }
    }

    /**
     * True when an optional string parameter should be sent, that is when it is not empty.
     */
    public static boolean checkParamNeed(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * True when an optional number parameter should be sent, that is when it is positive.
     */
    public static boolean checkParamNeed(int value) {
        return value > 0;
    }
}
