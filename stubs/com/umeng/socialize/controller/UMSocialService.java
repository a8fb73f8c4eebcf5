package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;

/**
 * Stand-in for the Umeng social SDK's service (the social service is not rebuilt).
 */
public interface UMSocialService {
    SocializeConfig getConfig();
}
