/*
 * Reacts to the login-accounts-changed broadcast for accounts of type "com.xiaomi". Update type 2
 * starts MiDriveService with action MiDrive.LOGINED; update type 1 cancels the task notification,
 * starts the service with MiDrive.LOGOUT and posts a LogoutEvent on the default EventBus. Both
 * branches pass the account name as the "account" extra, and any other action, account type or
 * update type is ignored.
 */
package com.android.midrive.service.impl.account;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.midrive.model.LogoutEvent;
import com.android.midrive.notification.TaskIntentService;
import com.android.midrive.service.MiDriveService;

import de.greenrobot.event.EventBus;

public class AccountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.equals(action, "android.accounts.LOGIN_ACCOUNTS_POST_CHANGED")) {
            // Defaults to -1 when the extra is absent, which matches neither branch below.
            final int type = intent.getIntExtra("extra_update_type", -1);
            final Account account = intent.getParcelableExtra("extra_account");
            if (TextUtils.equals(account.type, "com.xiaomi")) {
                if (type == 2) {
                    Intent serviceIntent = new Intent(context, MiDriveService.class);
                    serviceIntent.putExtra("account", account.name);
                    serviceIntent.setAction("MiDrive.LOGINED");
                    context.startService(serviceIntent);
                } else if (type == 1) {
                    // Cancel notification on logout
                    TaskIntentService.cancelNotification(context);
                    Intent serviceIntent = new Intent(context, MiDriveService.class);
                    serviceIntent.putExtra("account", account.name);
                    serviceIntent.setAction("MiDrive.LOGOUT");
                    context.startService(serviceIntent);

                    // Posted after the service start is requested, so subscribers learn of the
                    // logout on the event bus as well.
                    EventBus.getDefault().post(new LogoutEvent(account.name));
                }
            }
        }
    }
}
