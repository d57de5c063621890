/*
 * Carries a login token string, stored exactly as passed, null included.
 */
package com.android.midrive.model;

public class LoginTokenEvent {
    public String token;
    public LoginTokenEvent(String token) {
        super();
        this.token = token;
    }

}
