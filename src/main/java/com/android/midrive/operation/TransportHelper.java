/*
 * Queues file transfers by inserting rows into the TransProvider content URI, and updates the
 * state or network type of existing transfer rows. Request fields are gathered in a
 * TransportParams builder, and the resulting values are sent to the resolver.
 */
package com.android.midrive.operation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.android.midrive.provider.transport.TransProvider;
import com.android.midrive.service.impl.trans.TransportParams;

import java.util.Map;

public class TransportHelper {

    /**
     * Every insert goes to this single provider URI; the update methods take their target URI from
     * the caller.
     */
    private static final Uri URI = TransProvider.getContentUri();

    private ContentResolver mResolver;

    public TransportHelper(ContentResolver cr) {
        mResolver = cr;
    }

    public Uri transport(String account, String cloudPath, String localPath,
            boolean isUpload,
            int netType, int priority, Map<String, String> params) {
        // A value of -1 for netType or priority leaves that setting at whatever TransportParams
        // uses by default.
        TransportParams tp = new TransportParams(account, isUpload, cloudPath);

        if (netType != -1) {
            tp.setNetType(netType);
        }
        if (priority != -1) {
            tp.setPriority(priority);
        }
        // Each entry of params is copied into the request as an extra; a null map adds none.
        if (params != null) {
            for (Map.Entry<String, String> en : params.entrySet()) {
                tp.addExtra(en.getKey(), en.getValue());
            }
        }

        // Returns the URI the provider gives for the new row.
        return mResolver.insert(URI, tp.build(localPath));
    }

    public int bulkTransport(String account, String[] cloudPathes, String localPath,
            boolean isUpload, int netType, int priority, Map<String, String> params) {
        // Builds one set of values for each cloud path under the same local parent through
        // buildByParent, and returns the number of rows the provider reports as inserted.
        TransportParams tp = new TransportParams(account, isUpload, cloudPathes);

        if (netType != -1) {
            tp.setNetType(netType);
        }
        if (priority != -1) {
            tp.setPriority(priority);
        }
        if (params != null) {
            for (Map.Entry<String, String> en : params.entrySet()) {
                tp.addExtra(en.getKey(), en.getValue());
            }
        }

        return mResolver.bulkInsert(URI, tp.buildByParent(localPath));
    }

    public void setState(Uri uri, int state, String selection, String[] selectionArgs) {
        ContentValues value = new ContentValues();
        // Writes only the dest_state column, on the rows that the uri and selection match.
        value.put("dest_state", state);
        mResolver.update(uri, value, selection, selectionArgs);
    }

    public void setNetType(Uri uri, int type, String selection, String[] selectionArgs) {
        ContentValues value = new ContentValues();
        value.put("net_type", type);
        mResolver.update(uri, value, selection, selectionArgs);
    }
}
