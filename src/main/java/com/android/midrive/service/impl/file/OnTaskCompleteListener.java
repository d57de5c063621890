/*
 * Receives a finished AbsFileSyncTask and its success flag.
 */
package com.android.midrive.service.impl.file;

public interface OnTaskCompleteListener {
    public void onComplete(AbsFileSyncTask syncTask, boolean success);
}
