/*
 * Stand-in for the account service's sign-in (the com.xiaomi account type and its micloud
 * token): not rebuilt. Robolectric's own AccountManager answers addAccount with a made-up mail
 * account and adds nothing; this one signs in a fixed numeric account.
 */
package com.android.midrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * AccountManager whose addAccount for type com.xiaomi signs in at once: it adds the account
 * ACCOUNT_NAME with its "micloud" token and answers with the account's name and type, as the
 * account service does when the user has signed in. Other types go to Robolectric's shadow.
 */
@Implements(AccountManager.class)
public class SignInShadow extends ShadowAccountManager {
    /**
     * Same name and type as DriveTestCase's constants, so an account signed in here owns the
     * content the tests put on the server for USER_ID.
     */
    public static final String ACCOUNT_TYPE = "com.xiaomi";
    public static final String ACCOUNT_NAME = "10001";
    public static final String TOKEN_TYPE = "micloud";

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!ACCOUNT_TYPE.equals(accountType)) {
            return super.addAccount(accountType, authTokenType, requiredFeatures,
                    addAccountOptions, activity, callback, handler);
        }
        Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
        // The shadow's own addAccount(Account), which stores the account; it is not the
        // AccountManager call being answered.
        addAccount(account);
        setAuthToken(account, TOKEN_TYPE, "token-" + ACCOUNT_NAME);
        // The two keys AccountManager puts into an addAccount result; a caller reads them from
        // getResult.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The future is already done when it is returned, so getResult never blocks and the
        // account and its token are stored before any callback runs.
        final SignInFuture future = new SignInFuture(result);
        if (callback != null) {
            // As AccountManager does: the callback runs on the handler's thread, else the main one.
            final AccountManagerCallback<Bundle> cb = callback;
            // The callback is posted, never run inside addAccount, so it runs only when that
            // looper is idled; with no handler given, that is the main looper the test drives.
            new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper())
                    .post(new Runnable() {

                        @Override
                        public void run() {
                            cb.run(future);
                        }
                    });
        }
        return future;
    }

    /** A sign-in that has already finished with its result. */
    private static class SignInFuture implements AccountManagerFuture<Bundle> {
        private final Bundle mResult;

        SignInFuture(Bundle result) {
            mResult = result;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Always false: there is nothing to cancel once the result exists.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() {
            return mResult;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) {
            return mResult;
        }
    }
}
