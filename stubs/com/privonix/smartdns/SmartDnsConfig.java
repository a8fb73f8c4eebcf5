package com.privonix.smartdns;

/**
 * Stand-in for the SmartDNS SDK's configuration holder (the SDK is not served): the log tag and
 * the round-trip sample type that its utilities use.
 */
public class SmartDnsConfig {
    public static final String TAG = "SmartDns";

    public static class RttSample {
        public long rtt;
    }
}
