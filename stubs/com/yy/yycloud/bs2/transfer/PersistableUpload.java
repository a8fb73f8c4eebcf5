package com.yy.yycloud.bs2.transfer;

/**
 * Stand-in for the BS2 upload SDK's resumable-upload state type (the SDK is not served).
 */
public class PersistableUpload {
}
