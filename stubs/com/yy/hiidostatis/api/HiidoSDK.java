package com.yy.hiidostatis.api;

/**
 * Stand-in for the Hiido statistics SDK's entry class (the statistics service is not rebuilt):
 * only the page-report option that screens name.
 */
public class HiidoSDK {
    public enum PageActionReportOption {
        REPORT_ON_FUTURE_RESUME
    }
}
