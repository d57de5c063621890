/*
 * Forwards broadcasts for failed, completed or deleted transfers to TaskIntentService, so the
 * notification and counter work runs off the receiver's main thread.
 */
package com.android.midrive.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.service.impl.trans.ITranServDef;

public class TaskReceiver extends BroadcastReceiver implements ITransDef,
        ITranServDef {

    @Override
    public void onReceive(Context context, Intent intent) {
        String account = intent.getStringExtra("account");
        if (TextUtils.isEmpty(account)) {
            return;
        }

        int curState = intent.getIntExtra("extra_state", -1);
        switch (curState) {
            case STATE_FAILED:
            case STATE_COMPLETED:
            case STATE_DELETED:
                // Copying the broadcast keeps the account, state and uri extras that the service
                // reads, and setClass redirects the copy to the service.
                Intent serviceIntent = new Intent(intent);
                serviceIntent.setClass(context, TaskIntentService.class);
                context.startService(serviceIntent);
                break;
        }
    }
}
