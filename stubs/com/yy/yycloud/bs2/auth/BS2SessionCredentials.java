package com.yy.yycloud.bs2.auth;

/**
 * Stand-in for the BS2 upload SDK's session credentials type (the SDK is not served).
 */
public class BS2SessionCredentials {
}
