package com.yy.yycloud.bs2.model;

/**
 * 初始化分片上传任务的请求对象。
 */
public class InitMultiPartUploadRequest extends BS2WebServiceRequest<InitMultiPartUploadRequest> {
    /**
     * 设置分片上传任务的目标存储空间名称。
     *
     * @param bucketName 存储空间名称。
     * @see InitMultiPartUploadRequest#getBucketName()
     * @see InitMultiPartUploadRequest#withBucketName(String)
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * 获取分片上传任务的目标存储空间名称。
     *
     * @return 存储空间名称。
     * @see InitMultiPartUploadRequest#setBucketName(String)
     * @see InitMultiPartUploadRequest#withBucketName(String)
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * 设置分片上传任务的目标存储空间名称。
     *
     * @param bucketName 存储空间名称。
     * @return 初始化分片上传任务的请求对象。
     * @see InitMultiPartUploadRequest#setBucketName(String)
     * @see InitMultiPartUploadRequest#getBucketName()
     */
    public InitMultiPartUploadRequest withBucketName(String bucketName) {
        // This request has no upload ID field. The ID is carried back by
        // InitMultiPartUploadResult.
        this.bucketName = bucketName;
        return this;
    }

    /**
     * 设置分片上传任务的目标对象名称。
     *
     * @param keyName 对象名称。
     * @see InitMultiPartUploadRequest#getKeyName()
     * @see InitMultiPartUploadRequest#withKeyName(String)
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * 获取分片上传任务的目标对象名称。
     *
     * @return 对象名称。
     * @see InitMultiPartUploadRequest#setKeyName(String)
     * @see InitMultiPartUploadRequest#withKeyName(String)
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * 设置分片上传任务的目标对象名称。
     *
     * @param keyName 对象名称。
     * @return 初始化分片上传任务的请求对象。
     */
    public InitMultiPartUploadRequest withKeyName(String keyName) {
        // Both names stay null until set and are not validated here.
        this.keyName = keyName;
        return this;
    }

    private String bucketName;
    private String keyName;
}
