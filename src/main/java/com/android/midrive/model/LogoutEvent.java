package com.android.midrive.model;

/**
 * Carries an account name string, stored exactly as passed, null included.
 */
public class LogoutEvent {

    public String account;

    public LogoutEvent(String account) {
        super();
        this.account = account;
    }

}
