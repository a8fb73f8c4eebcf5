package com.yy.yycloud.bs2.dns;

/**
 * Stand-in for the BS2 upload SDK's DNS resolver type (the SDK is not served).
 */
public interface DnsResolver {
}
