/*
 * Only result has a setter here. Neither the constructor nor any setter assigns page, so on an
 * instance built with the constructor, page is null.
 */
package com.sylavio.netapi.response;

import com.sylavio.model.entity.Page;

/**
 * The envelope of every reply: {code, msg, result, page}; code 200 means success.
 */
public class ApiResponse<T> {
    public static final int sucessCode = 200;

    private int code;
    private String msg;
    private T result;
    private Page page;

    public ApiResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Page getPage() {
        return page;
    }

    /**
     * The match must be exact: 200 succeeds, and any other code, e.g. 201, counts as failure.
     */
    public boolean isSuccess() {
        return code == sucessCode;
    }
}
