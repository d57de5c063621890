/*
 * Gets and invalidates service tokens, first through a delegate that binds to an account service
 * and, when that fails, through the account manager delegate. A static flag shared by all
 * instances records a failed bind. Once it is cleared, nothing here sets it back, so every later
 * call in any instance goes straight to the account manager. The nested subclass supplies the
 * package name and action that identify the bound service.
 */
package com.xiaomi.passport.servicetoken;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MiuiServiceTokenUtil {

    private final Context context;
    private final MiuiServiceTokenServiceDelegate miuiServiceTokenServiceDelegate;

    public MiuiServiceTokenUtil(Context context) {
        miuiServiceTokenServiceDelegate = new MiuiServiceTokenServiceDelegate(context);
        this.context = context;
    }

    private static class MiuiServiceTokenServiceDelegate extends ServiceTokenServiceDelegate {

        private static final String PACKAGE_NAME_XIAOMI_ACCOUNT = "com.xiaomi.account";
        private static final String ACTION_SERVICE_TOKEN_OP = "com.xiaomi.account.action.SERVICE_TOKEN_OP";

        private MiuiServiceTokenServiceDelegate(Context context) {
            super(context);
        }

        @Override
        protected String getServiceTokenServicePackageName() {
            return PACKAGE_NAME_XIAOMI_ACCOUNT;
        }

        @Override
        protected String getServiceTokenServiceAction() {
            return ACTION_SERVICE_TOKEN_OP;
        }

    }

    private static volatile AtomicBoolean miuiServiceTokenServiceAvailability = new AtomicBoolean(true);

    public ServiceTokenFuture getServiceToken(String sid) {
        if (miuiServiceTokenServiceAvailability.get()) {
            ServiceTokenFuture miuiStFuture = miuiServiceTokenServiceDelegate.getServiceToken(sid, null);
            if (checkBindServiceSuccess(miuiStFuture)) {
                return miuiStFuture;
            } else {
                // Marks the bound service unavailable, and this call also falls through to the
                // account manager path below.
                miuiServiceTokenServiceAvailability.set(false);
            }
        }
        AccountManagerDelegate amDelegate = new AccountManagerDelegate();
        return amDelegate.getServiceToken(context, sid);
    }

    public ServiceTokenFuture invalidateServiceToken(ServiceTokenResult token) {
        if (miuiServiceTokenServiceAvailability.get()) {
            ServiceTokenFuture miuiStFuture = miuiServiceTokenServiceDelegate.invalidateServiceToken(token);
            if (checkBindServiceSuccess(miuiStFuture)) {
                return miuiStFuture;
            } else {
                miuiServiceTokenServiceAvailability.set(false);
            }
        }
        AccountManagerDelegate amDelegate = new AccountManagerDelegate();
        return amDelegate.invalidateServiceToken(context, token);
    }

    private boolean checkBindServiceSuccess(ServiceTokenFuture miuiStFuture) {
        // A future that is not yet done counts as success, since its outcome cannot be known
        // without blocking. Only a finished result whose errorCode is ERROR_REMOTE_EXCEPTION
        // counts as a failed bind.
        return !miuiStFuture.isDone() ||
                miuiStFuture.get().errorCode != ServiceTokenResult.ErrorCode.ERROR_REMOTE_EXCEPTION;
    }

}
