/*
 * Fetches and invalidates service tokens through the account manager, leaving account lookup and
 * the raw manager calls to subclasses. The manager keeps a service token and its security value as
 * one auth token joined by a comma, so fetching splits on that separator and invalidation joins on
 * it. Fetching runs on the shared AsyncTask thread pool because it blocks on the manager's future.
 * Invalidation runs on the calling thread, and its result is set before the future is returned.
 * Missing accounts and the caught manager exceptions become error codes in a ServiceTokenResult
 * rather than thrown exceptions.
 */
package com.xiaomi.passport.servicetoken;

import android.accounts.Account;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

abstract public class AccountManagerDelegateBase {

    protected static final String TYPE = "com.xiaomi";
    /**
     * Both the splitting in parseAMAuthToken and the joining in invalidateServiceTokenImpl use
     * this separator, so changing it changes both formats at once.
     */
    private static final String AUTH_TOKEN_SPLIT = ",";

    protected abstract Account getXiaomiAccount(Context context);

    protected abstract void invalidateAuthToken(Context context, String token);

    protected abstract AccountManagerFuture<Bundle> getAuthToken(Context context, String sid, Account account);

    public ServiceTokenFuture invalidateServiceToken(Context context, ServiceTokenResult token) {
        // Invalidation is synchronous, so the future's data is already set when the caller
        // receives it.
        ServiceTokenFuture future = new ServiceTokenFuture(null);
        future.setServerData(invalidateServiceTokenImpl(context, token));
        return future;
    }

    private ServiceTokenResult invalidateServiceTokenImpl(Context context, ServiceTokenResult token) {
        ServiceTokenResult result;
        Account account = getXiaomiAccount(context);
        // With no account, nothing is invalidated and the sid is echoed back with
        // ERROR_NO_ACCOUNT.
        if (account == null) {
            ServiceTokenResult.Builder builder = new ServiceTokenResult.Builder(token.sid);
            builder.errorCode(ServiceTokenResult.ErrorCode.ERROR_NO_ACCOUNT);
            result = builder.build();
        } else {
            // Rebuilds the stored auth token so the manager can drop that exact entry. For
            // example, serviceToken "abc" and security "xyz" give "abc,xyz".
            String accountToken = String.format("%s%s%s", token.serviceToken, AUTH_TOKEN_SPLIT, token.security);
            invalidateAuthToken(context, accountToken);
            // A result carrying only the sid, with no error code set, reports that invalidation
            // was handed to the manager.
            result = new ServiceTokenResult.Builder(token.sid).build();
        }
        return result;
    }

    public ServiceTokenFuture getServiceToken(final Context context, final String sid) {
        final ServiceTokenFuture future = new ServiceTokenFuture(null);
        // Runs off the calling thread because getResult below blocks until the authenticator
        // answers. The caller waits on the returned future instead.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                future.setServerData(getServiceTokenImpl(context, sid));
            }
        });
        return future;
    }

    private ServiceTokenResult getServiceTokenImpl(Context context, String sid) {
        Account account = getXiaomiAccount(context);
        ServiceTokenResult result;
        if (account == null) {
            ServiceTokenResult.Builder builder = new ServiceTokenResult.Builder(sid);
            builder.errorCode(ServiceTokenResult.ErrorCode.ERROR_NO_ACCOUNT);
            result = builder.build();
        } else {
            try {
                AccountManagerFuture<Bundle> amFuture = getAuthToken(context, sid, account);
                // getResult blocks, and the Bundle's "authtoken" entry holds the combined
                // "serviceToken,security" string.
                String authToken = amFuture.getResult().getString("authtoken");
                result = parseAMAuthToken(sid, authToken);
                // A missing or malformed auth token is reported as an authenticator error, the
                // same code used for AuthenticatorException.
                if (result == null) {
                    ServiceTokenResult.Builder builder = new ServiceTokenResult.Builder(sid);
                    builder.errorCode(ServiceTokenResult.ErrorCode.ERROR_AUTHENTICATOR_ERROR);
                    result = builder.build();
                }
            } catch (OperationCanceledException e) {
                ServiceTokenResult.Builder builder = new ServiceTokenResult.Builder(sid);
                builder.errorCode(ServiceTokenResult.ErrorCode.ERROR_CANCELLED);
                result = builder.build();
            } catch (IOException e) {
                ServiceTokenResult.Builder builder = new ServiceTokenResult.Builder(sid);
                builder.errorCode(ServiceTokenResult.ErrorCode.ERROR_IOERROR).errorMessage(e.getMessage());
                result = builder.build();
            } catch (AuthenticatorException e) {
                ServiceTokenResult.Builder builder = new ServiceTokenResult.Builder(sid);
                builder.errorCode(ServiceTokenResult.ErrorCode.ERROR_AUTHENTICATOR_ERROR).errorMessage(e.getMessage());
                result = builder.build();
            } catch (SecurityException e) {
                // A SecurityException from the manager call gets its own error code, so callers
                // can tell it apart from authenticator failures.
                ServiceTokenResult.Builder builder = new ServiceTokenResult.Builder(sid);
                builder.errorCode(ServiceTokenResult.ErrorCode.ERROR_OLD_MIUI_ACCOUNT_MANAGER_PERMISSION_ISSUE).errorMessage(e.getMessage());
                result = builder.build();
            }
        }
        return result;
    }

    // The account manager token has the form "serviceToken,security".
    private ServiceTokenResult parseAMAuthToken(String sid, String accountToken) {
        ServiceTokenResult result = null;
        if(!TextUtils.isEmpty(accountToken)) {
            String[] stringArray = accountToken.split(AUTH_TOKEN_SPLIT);
            // Only exactly two non-empty parts are accepted. "abc,xyz" gives serviceToken "abc"
            // and security "xyz". "abc" and "a,b,c" give null, and so does "abc,", because split
            // drops trailing empty strings and leaves one part.
            if(stringArray.length == 2 && !TextUtils.isEmpty(stringArray[0]) && !TextUtils.isEmpty(stringArray[1])) {
                ServiceTokenResult.Builder builder = new ServiceTokenResult.Builder(sid);
                builder.serviceToken(stringArray[0]).security(stringArray[1]);
                result = builder.build();
            }
        }
        return result;
    }
}
