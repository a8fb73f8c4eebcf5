package com.sylavio.model.entity;

import com.sylavio.netapi.response.ApiResponse;

/**
 * The resource detail reply, parsed as a whole: the usual envelope around a ResourceDetailRespone.
 */
public class ResourceDetailResult extends ApiResponse<ResourceDetailRespone> {

    public ResourceDetailResult(int code, String msg) {
        super(code, msg);
    }
}
