package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * IPs to use for one domain, per carrier.
 */
public class DomainItem implements Serializable {
    public String domain;
    public Ips ips;

    public static class Ips implements Serializable {
        public List<String> telecom;
        public List<String> mobile;
        public List<String> unicom;
    }
}
