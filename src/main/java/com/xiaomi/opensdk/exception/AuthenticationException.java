/*
 * Checked exception that carries only a message and is declared by the drive calls next to the
 * retriable and unretriable failures.
 */
package com.xiaomi.opensdk.exception;

/**
 * The server did not accept the account's token, or there is no account to send one for.
 */
public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String description) {
        super(description);
    }
}
