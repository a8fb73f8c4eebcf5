package com.yy.yycloud.bs2.model;

/**
 * 获取最后一次分片上传的分片信息请求。
 */
public class GetLastPartRequest extends BS2WebServiceRequest<GetLastPartRequest> {
    /**
     * 设置分片上传的目标存储空间名称。
     *
     * @param bucketName 存储空间名称。
     * @see GetLastPartRequest#getBucketName()
     * @see GetLastPartRequest#withBucketName(String)
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * 获取分片上传的目标存储空间名称。
     *
     * @return 存储空间名称。
     * @see GetLastPartRequest#setBucketName(String)
     * @see GetLastPartRequest#withBucketName(String)
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * 设置分片上传的目标存储空间名称。
     *
     * @param bucketName 存储空间名称。
     * @return 获取最后一次分片上传的分片信息请求。
     * @see GetLastPartRequest#setBucketName(String)
     * @see GetLastPartRequest#getBucketName()
     */
    public GetLastPartRequest withBucketName(String bucketName) {
        // All three identifiers start null and are stored without checks. Bucket, key and upload
        // ID together name the multipart task.
        this.bucketName = bucketName;
        return this;
    }

    /**
     * 设置分片上传的目标对象名称。
     *
     * @param keyName 对象名称。
     * @see GetLastPartRequest#getKeyName()
     * @see GetLastPartRequest#withKeyName(String)
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * 获取分片上传的目标对象名称。
     *
     * @return 对象名称。
     * @see GetLastPartRequest#setKeyName(String)
     * @see GetLastPartRequest#withKeyName(String)
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * 设置分片上传的目标对象名称。
     *
     * @param keyName 对象名称。
     * @return 获取最后一次分片上传的分片信息请求。
     * @see GetLastPartRequest#setKeyName(String)
     * @see GetLastPartRequest#getKeyName()
     */
    public GetLastPartRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    /**
     * 设置本次上传任务ID。
     *
     * @param uploadId 本次上传任务ID。
     * @see GetLastPartRequest#getUploadId()
     * @see GetLastPartRequest#withUploadId(String)
     */
    public void setUploadId(String uploadId) {
        // Stored as given, so an empty or null ID is not rejected here.
        this.uploadId = uploadId;
    }

    /**
     * 获取当前或者最后一次执行的上传任务ID。
     *
     * @return 当前或者最后一次执行的上传任务ID。
     * @see GetLastPartRequest#setUploadId(String)
     * @see GetLastPartRequest#withUploadId(String)
     */
    public String getUploadId() {
        // Null until setUploadId or withUploadId is called.
        return uploadId;
    }

    /**
     * 设置本次上传任务ID。
     *
     * @param uploadId 本次上传任务ID。
     * @return 获取最后一次分片上传的分片信息请求。
     * @see GetLastPartRequest#getUploadId()
     * @see GetLastPartRequest#setUploadId(String)
     */
    public GetLastPartRequest withUploadId(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    private String bucketName;
    private String keyName;
    private String uploadId;
}
