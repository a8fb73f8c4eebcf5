package com.sylavio.netapi;

/**
 * Path prefixes (regular expressions, matched at the start of the path) that go to the api host.
 */
public class ApiHosts {
    public static String[] prefixes = {};
}
