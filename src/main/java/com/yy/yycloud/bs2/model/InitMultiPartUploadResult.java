package com.yy.yycloud.bs2.model;

/**
 * 初始化分片上传任务的返回结果。
 */
public class InitMultiPartUploadResult {
    /**
     * 设置本次上传任务ID。
     *
     * @param uploadId 本次上传任务ID。
     * @see InitMultiPartUploadResult#getUploadId()
     */
    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    /**
     * 获取当前分片上传任务ID。
     *
     * @return 当前分片上传任务ID。
     * @see InitMultiPartUploadResult#setUploadId(String)
     */
    public String getUploadId() {
        return uploadId;
    }

    /**
     * Null until setUploadId is called. No other member writes it.
     */
    private String uploadId;
}
