package com.xiaomi.accountsdk.account;

/**
 * Stand-in for the account SDK's XMPassport, part of the sign-in service, which is not rebuilt:
 * only the member this app reads. The drive SDK always uses the production hosts.
 */
public class XMPassport {
    public static final boolean USE_PREVIEW = false;
}
