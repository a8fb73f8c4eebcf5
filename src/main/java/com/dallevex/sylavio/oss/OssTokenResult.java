/*
 * Plain API result holding the four credential fields that OssManager turns into a federation
 * token.
 */
package com.dallevex.sylavio.oss;

import com.dallevex.sylavio.api.Api;

public class OssTokenResult implements Api.ApiResult {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    public String expiration;
}
