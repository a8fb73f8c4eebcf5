package com.yy.android.udbopensdk.entity;

/**
 * Stand-in for the YY udb sign-in SDK's service ticket (the YY sign-in service is not rebuilt).
 */
public class JumpCode {
    private final byte[] otps;

    public JumpCode(byte[] otps) {
        this.otps = otps;
    }

    public byte[] getOtps() {
        return otps;
    }
}
