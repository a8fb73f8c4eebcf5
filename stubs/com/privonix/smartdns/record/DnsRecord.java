package com.privonix.smartdns.record;

/**
 * Stand-in for the SmartDNS SDK's answer record (the SDK is not served): an address and the kind
 * of reply it came in; records sort by address.
 */
public class DnsRecord implements Comparable<DnsRecord> {
    public char[] ip;
    private String respType;

    public String getRespType() {
        return respType;
    }

    @Override
    public int compareTo(DnsRecord other) {
        return new String(ip).compareTo(new String(other.ip));
    }
}
