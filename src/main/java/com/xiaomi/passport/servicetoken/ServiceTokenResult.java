/*
 * Immutable value made only through the nested Builder: the sid is fixed in the Builder's
 * constructor, the caller sets whichever of token, security, error code and message apply, and
 * build() copies them into the final fields. An error code left unset stays ERROR_NONE, so a
 * result counts as a success unless errorCode is called; every other field left unset stays null.
 */
package com.xiaomi.passport.servicetoken;

/**
 * Outcome of a service token request for one service id (sid): the token and its security
 * part, or an error code saying why there is none.
 */
public class ServiceTokenResult {

    public enum ErrorCode {
        ERROR_NONE,
        ERROR_NO_ACCOUNT,
        ERROR_CANCELLED,
        ERROR_IOERROR,
        ERROR_AUTHENTICATOR_ERROR,
        ERROR_OLD_MIUI_ACCOUNT_MANAGER_PERMISSION_ISSUE,
        ERROR_REMOTE_EXCEPTION
    }

    public final String sid;

    public final String serviceToken;

    public final String security;

    public final ErrorCode errorCode;

    public final String errorMessage;

    /**
     * Private, so the Builder is the only way in; each field is read once here, so setter calls on
     * the same builder after build() do not change this result.
     */
    private ServiceTokenResult(Builder builder) {
        sid = builder.mSid;
        serviceToken = builder.mServiceToken;
        security = builder.mSecurity;
        errorCode = builder.mErrorCode;
        errorMessage = builder.mErrorMessage;
    }

    public static class Builder {
        private final String mSid;
        private String mServiceToken;
        private String mSecurity;
        private ErrorCode mErrorCode = ErrorCode.ERROR_NONE;
        private String mErrorMessage;

        public Builder(String sid) {
            mSid = sid;
        }

        public Builder serviceToken(String serviceToken) {
            mServiceToken = serviceToken;
            return this;
        }

        public Builder security(String security) {
            mSecurity = security;
            return this;
        }

        public Builder errorCode(ErrorCode errorCode) {
            mErrorCode = errorCode;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
            return this;
        }

        public ServiceTokenResult build() {
            return new ServiceTokenResult(this);
        }
    }
}
