package com.yy.yycloud.bs2.model;

/**
 * 完成某个已经初始化的分片上传的请求对象。
 */
public class CompleteMultiPartUploadRequest extends
        BS2WebServiceRequest<CompleteMultiPartUploadRequest> {

    /**
     * 设置分片上传目标对象所在存储空间的名称。
     *
     * @param bucketName 存储空间名称。
     * @see CompleteMultiPartUploadRequest#getBucketName()
     * @see CompleteMultiPartUploadRequest#withBucketName(String)
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * 获取分片上传目标对象所在的存储空间名称。
     *
     * @return 存储空间名称。
     * @see CompleteMultiPartUploadRequest#setBucketName(String)
     * @see CompleteMultiPartUploadRequest#withBucketName(String)
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * 设置分片上传目标对象所在的存储空间名称。
     *
     * @param bucketName 存储空间名称。
     * @return 完成分片上传的请求对象。
     * @see CompleteMultiPartUploadRequest#setBucketName(String)
     * @see CompleteMultiPartUploadRequest#getBucketName()
     */
    public CompleteMultiPartUploadRequest withBucketName(String bucketName) {
        // Inherited with* methods also return this type, because the class passes itself as the
        // type argument of BS2WebServiceRequest.
        this.bucketName = bucketName;
        return this;
    }

    /**
     * 设置分片上传目标对象的名称。
     *
     * @param keyName 对象名称。
     * @see CompleteMultiPartUploadRequest#getKeyName()
     * @see CompleteMultiPartUploadRequest#withKeyName(String)
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * 获取分片上传目标对象的名称。
     *
     * @return 对象名称。
     * @see CompleteMultiPartUploadRequest#setKeyName(String)
     * @see CompleteMultiPartUploadRequest#withKeyName(String)
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * 设置分片上传目标对象的名称。
     *
     * @param keyName 对象名称。
     * @return 完成分片上传的请求对象。
     * @see CompleteMultiPartUploadRequest#setKeyName(String)
     * @see CompleteMultiPartUploadRequest#getKeyName()
     */
    public CompleteMultiPartUploadRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    /**
     * 设置本次分片上传操作的ID。
     *
     * @param uploadId 本次上传任务ID。
     * @see CompleteMultiPartUploadRequest#getUploadId()
     * @see CompleteMultiPartUploadRequest#withUploadId(String)
     */
    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    /**
     * 获取当前或者最后一次执行的上传任务ID。
     *
     * @return 当前或者最后一次执行的上传任务ID。
     * @see CompleteMultiPartUploadRequest#setUploadId(String)
     * @see CompleteMultiPartUploadRequest#withUploadId(String)
     */
    public String getUploadId() {
        return uploadId;
    }

    /**
     * 设置本次分片上传操作的ID。
     *
     * @param uploadId 本次上传任务ID。
     * @return 完成分片上传的请求对象。
     * @see CompleteMultiPartUploadRequest#setUploadId(String)
     * @see CompleteMultiPartUploadRequest#getUploadId()
     */
    public CompleteMultiPartUploadRequest withUploadId(String uploadId) {
        // Stored as given. Nothing here checks that the ID matches a started task or the bucket
        // and key on this request.
        this.uploadId = uploadId;
        return this;
    }

    /**
     * 设置上传文件本次分片上传任务所需的分片数量。
     *
     * @param partCount 上传文件切分成的分片数量
     * @see CompleteMultiPartUploadRequest#getPartCount()
     * @see CompleteMultiPartUploadRequest#withPartCount(long)
     */
    public void setPartCount(long partCount) {
        // Boxed into the Long field, so setting it is the only way to make getPartCount non-null.
        this.partCount = partCount;
    }

    /**
     * 获取上传文件本次分片上传任务所需的分片数量。
     *
     * @return 上传文件本次分片上传任务所需的分片数量。
     * @see CompleteMultiPartUploadRequest#setPartCount(long)
     * @see CompleteMultiPartUploadRequest#withPartCount(long)
     */
    public Long getPartCount() {
        // Null when never set, and unboxing it to a long then throws NullPointerException.
        return partCount;
    }

    /**
     * 设置上传文件本次分片上传任务所需的分片数量。
     *
     * @param partCount 上传文件本次分片上传任务所需的分片数量。
     * @return 完成分片上传的请求对象。
     * @see CompleteMultiPartUploadRequest#setPartCount(long)
     * @see CompleteMultiPartUploadRequest#getPartCount()
     */
    public CompleteMultiPartUploadRequest withPartCount(long partCount) {
        this.partCount = partCount;
        return this;
    }

    private String bucketName;
    private String keyName;
    private String uploadId;
    /**
     * Boxed so that an unset part count reads as null rather than 0.
     */
    private Long partCount;
}
