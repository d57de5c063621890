/*
 * Binds the base class's abstract account hooks to the platform AccountManager. It uses the
 * inherited TYPE both to look up accounts and to invalidate tokens.
 */
package com.xiaomi.passport.servicetoken;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

public class AccountManagerDelegate extends AccountManagerDelegateBase {

    @Override
    protected void invalidateAuthToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(TYPE, token);
    }

    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Context context, String sid, Account account) {
        // Options, activity, callback and handler are all null, so the caller gets the outcome by
        // blocking on the returned future.
        return AccountManager.get(context).getAuthToken(account, sid, null, null, null, null);
    }

    @Override
    protected Account getXiaomiAccount(Context context) {
        final Account[] accounts = AccountManager.get(context).getAccountsByType(TYPE);
        // If several accounts of the type exist, only the first is used. None yields null, which
        // the base class reports as ERROR_NO_ACCOUNT.
        return accounts != null && accounts.length > 0 ? accounts[0] : null;
    }

}
