/*
 * Request codes for result callbacks, and the authentication type values stored in CredentialItem.
 */
package com.md.block.app.util;

public class Consts
{

    public static final int RC_SETTINGS = 1111;
    public static final int RC_MANAGE_OVERLAY_PERMISSION = 2345;
    public static final int RC_USAGE_ACCESS_SETTINGS = 2346;
    public static final int RC_SECURITY_SETTINGS = 2347;

    public static final int AUTH_PIN = 0;
    public static final int AUTH_PATTERN = 1;
    public static final int AUTH_FINGERPRINT = 2;

}
