/*
 * Exception carrying a numeric error code, an optional description and retry hints for drive
 * operations. The main constructor inspects the cause: SDK retriable, unretriable and
 * authentication exceptions decide the fields themselves and override the code and description
 * passed in, while any other cause keeps the passed values. getDescription and toString build
 * readable text from these fields.
 */
package com.android.midrive.api;

import android.text.TextUtils;

import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

/**
 * 米库系统异常
 */
public class MiException extends Exception implements ErrorCode {
    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_RETRY_TIME = 60 * 1000;

    private int mErrorCode;
    private String mDescription;
    /**
     * Only set for retriable causes; stays 0 otherwise.
     */
    private long mRetryTime;
    private boolean mIsRetriable = false;
    private boolean mIsUnretriable = false;
    private boolean mIsAuthentication = false;

    public MiException(int errorCode, String description, Throwable exception) {
        super(exception);
        // Example: a retriable cause with error code 0 and retry time 90000 gives code 503 and
        // retry time 60000; with retry time 30000 that value is kept.
        if (exception != null && exception instanceof RetriableException) {
            RetriableException e = (RetriableException) exception;
            mDescription = e.getMessage();
            if (e.getErrorCode() > 0) {
                mErrorCode = (int) e.getErrorCode();
            } else {
                mErrorCode = ErrorCode.SERVE_ERROR_RETRIABLE;
            }

            long time = e.getRetryTime();
            if (time > DEFAULT_RETRY_TIME) {
                mRetryTime = DEFAULT_RETRY_TIME;
            } else {
                mRetryTime = e.getRetryTime();
            }

            mIsRetriable = true;
        } else if (exception != null && exception instanceof UnretriableException) {
            UnretriableException e = (UnretriableException) exception;
            mDescription = e.getDescription();
            mErrorCode = (int) e.getErrorCode();

            mIsUnretriable = true;
        } else if (exception != null && exception instanceof AuthenticationException) {
            // An authentication cause leaves the code at 0 and the description null, so toString
            // shows only the class and the cause.
            mIsAuthentication = true;
        } else {
            mDescription = description;
            mErrorCode = errorCode;
        }
    }

    public MiException(int errCode) {
        this(errCode, null, null);
    }

    public MiException(int errCode, String errorDescription) {
        this(errCode, errorDescription, null);
    }

    /**
     * The UNKNOWN_ERROR code is kept only when the cause is none of the three SDK exception types.
     */
    public MiException(Throwable exception) {
        this(UNKNOWN_ERROR, null, exception);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Falls back to toString when the description is null or empty.
     */
    public String getDescription() {
        if (!TextUtils.isEmpty(mDescription)) {
            return mDescription;
        }
        return toString();
    }

    public boolean isRetriable() {
        return mIsRetriable;
    }

    public boolean isUnretriable() {
        return mIsUnretriable;
    }

    public long getRetryTime() {
        return mRetryTime;
    }

    @Override
    public String toString() {
        // Format: class name, then cause class and message in brackets, then a positive code in
        // brackets, then the description; for example MiException[RetriableException:busy][503]:
        // busy.
        String exceptionMsg = getClass().getSimpleName();
        Throwable cause = getCause();
        if (cause != null) {
            exceptionMsg += "[" + cause.getClass().getSimpleName();
            if (cause.getMessage() != null) {
                exceptionMsg += ":" + cause.getMessage();
            }
            exceptionMsg += "]";
        }

        if (mErrorCode > 0) {
            exceptionMsg += "[" + mErrorCode + "]";
        }

        if (mDescription != null) {
            exceptionMsg += ": " + mDescription;
        }
        return exceptionMsg;
    }
}
