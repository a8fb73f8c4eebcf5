package com.privonix.smartdns;

import java.util.ArrayList;

/**
 * Stand-in for the SmartDNS SDK's API holder (the SDK is not served): the result type of a lookup.
 */
public class DnsApi {
    public static class DnsResult {
        public boolean success;
        public ArrayList<String> ipList;
        public String errMsg;
        public int flags;
    }
}
