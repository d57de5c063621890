package com.android.midrive.model;

/**
 * Carries a token string, stored exactly as passed, null included.
 */
public class MainTokenEvent {

    public String token;
    public MainTokenEvent(String token) {
        super();
        this.token = token;
    }
}
