/*
 * Looks up, on every call, whether the service named by the subclass's package and action resolves
 * through PackageManager. If it does, the request goes to a new AccountManagerDelegate; if not,
 * the caller gets a ServiceTokenFuture that already holds an ERROR_REMOTE_EXCEPTION result for the
 * sid. Nothing is cached between calls, so installing or removing that service takes effect on the
 * next request.
 */
package com.xiaomi.passport.servicetoken;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Gets service tokens from the account app that provides the service named by the subclass
 * (package and action). That app is the authenticator of the account type, so the token is read
 * through AccountManager. When no such service is installed, the future is done at once with
 * ERROR_REMOTE_EXCEPTION, which tells the caller to use AccountManager itself from then on.
 */
public abstract class ServiceTokenServiceDelegate {
    private static final String LOG_TAG = "ServiceTokenServiceDelegate";

    private final Context mContext;

    protected ServiceTokenServiceDelegate(Context context) {
        mContext = context;
    }

    protected abstract String getServiceTokenServicePackageName();

    protected abstract String getServiceTokenServiceAction();

    /**
     * callback is given to the future this delegate makes itself (service missing); a token read
     * through AccountManager comes in that delegate's future, which has none.
     */
    public ServiceTokenFuture getServiceToken(String sid, ServiceTokenFuture.Callback callback) {
        if (!isServiceAvailable()) {
            return unavailable(sid, callback);
        }
        return new AccountManagerDelegate().getServiceToken(mContext, sid);
    }

    public ServiceTokenFuture invalidateServiceToken(ServiceTokenResult token) {
        if (!isServiceAvailable()) {
            // No callback is passed on this path, so the ERROR_REMOTE_EXCEPTION result of a failed
            // invalidation is read from the returned future only.
            return unavailable(token.sid, null);
        }
        return new AccountManagerDelegate().invalidateServiceToken(mContext, token);
    }

    private boolean isServiceAvailable() {
        // With the package set, resolveService answers only for that one package's service, not
        // for any app that declares the same action.
        Intent intent = new Intent(getServiceTokenServiceAction());
        intent.setPackage(getServiceTokenServicePackageName());
        return mContext.getPackageManager().resolveService(intent, 0) != null;
    }

    private ServiceTokenFuture unavailable(String sid, ServiceTokenFuture.Callback callback) {
        Log.i(LOG_TAG, "no service " + getServiceTokenServiceAction() + " in " + getServiceTokenServicePackageName());
        ServiceTokenFuture future = new ServiceTokenFuture(callback);
        future.setServerData(new ServiceTokenResult.Builder(sid)
                .errorCode(ServiceTokenResult.ErrorCode.ERROR_REMOTE_EXCEPTION).build());
        return future;
    }
}
