package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's factory (the social service is not rebuilt): one service,
 * with its own configuration, per descriptor.
 */
public class UMServiceFactory {
    private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = services.get(descriptor);
        if (service == null) {
            final SocializeConfig config = new SocializeConfig();
            service = new UMSocialService() {
                @Override
                public SocializeConfig getConfig() {
                    return config;
                }
            };
            services.put(descriptor, service);
        }
        return service;
    }
}
