package com.yy.yycloud.bs2.model;

import java.io.InputStream;

/**
 * 分片上传对象的请求对象。
 */
public class UploadPartRequest extends BS2WebServiceRequest<UploadPartRequest> {
    /**
     * 设置分片上传目标对象所在存储空间的名称。
     *
     * @param bucketName 存储空间名称。
     * @see UploadPartRequest#getBucketName()
     * @see UploadPartRequest#withBucketName(String)
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * 获取分片上传目标对象所在的存储空间名称。
     *
     * @return 存储空间名称。
     * @see UploadPartRequest#setBucketName(String)
     * @see UploadPartRequest#withBucketName(String)
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * 设置分片上传目标对象所在的存储空间名称。
     *
     * @param bucketName 存储空间名称。
     * @return 上传分片的请求对象。
     * @see UploadPartRequest#setBucketName(String)
     * @see UploadPartRequest#getBucketName()
     */
    public UploadPartRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    /**
     * 设置分片上传目标对象的名称。
     *
     * @param keyName 对象名称。
     * @see UploadPartRequest#getKeyName()
     * @see UploadPartRequest#withKeyName(String)
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * 获取分片上传目标对象的名称。
     *
     * @return 对象名称。
     * @see UploadPartRequest#setKeyName(String)
     * @see UploadPartRequest#withKeyName(String)
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * 设置分片上传目标对象的名称。
     *
     * @param keyName 对象名称。
     * @return 上传分片的请求对象。
     * @see UploadPartRequest#setKeyName(String)
     * @see UploadPartRequest#getKeyName()
     */
    public UploadPartRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    /**
     * 设置分片上传操作的ID。
     *
     * @param uploadId 分片上传任务的ID。
     * @see UploadPartRequest#getUploadId()
     * @see UploadPartRequest#withUploadId(String)
     */
    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    /**
     * 获取当前或者最后一次执行的分片上传任务ID。
     *
     * @return 当前或者最后一次执行的分片上传任务ID。
     * @see UploadPartRequest#setUploadId(String)
     * @see UploadPartRequest#withUploadId(String)
     */
    public String getUploadId() {
        return uploadId;
    }

    /**
     * 设置本次上传分片操作的ID。
     *
     * @param uploadId 本次上传分片操作的ID。
     * @return 上传分片的请求对象。
     * @see UploadPartRequest#setUploadId(String)
     * @see UploadPartRequest#getUploadId()
     */
    public UploadPartRequest withUploadId(String uploadId) {
        // Stored as given. Nothing checks that this ID belongs to the bucket and key set on the
        // same request.
        this.uploadId = uploadId;
        return this;
    }

    /**
     * 设置要上传的分片的编号。
     *
     * @param partNumber 分片编号。
     * @see UploadPartRequest#getPartNumber()
     * @see UploadPartRequest#withPartNumber(int)
     */
    public void setPartNumber(int partNumber) {
        // Boxed into the Integer field with no range check, so zero or negative part numbers are
        // kept as given.
        this.partNumber = partNumber;
    }

    /**
     * 获取要上传的分片的编号。
     *
     * @return 分片编号。
     * @see UploadPartRequest#setPartNumber(int)
     * @see UploadPartRequest#withPartNumber(int)
     */
    public Integer getPartNumber() {
        // Null when never set, and unboxing it to an int then throws NullPointerException.
        return partNumber;
    }

    /**
     * 设置要上传的分片的编号。
     *
     * @param partNumber 分片编号。
     * @return 上传分片的请求对象。
     * @see UploadPartRequest#setPartNumber(int)
     * @see UploadPartRequest#getPartNumber()
     */
    public UploadPartRequest withPartNumber(int partNumber) {
        this.partNumber = partNumber;
        return this;
    }

    /**
     * 设置上传分片要使用的输入流。
     *
     * @param input 用于上传分片的输入流。
     * @see UploadPartRequest#getInput()
     * @see UploadPartRequest#withInput(InputStream)
     */
    public void setInput(InputStream input) {
        // Only the reference is kept. The stream is not read, closed or limited to partSize by
        // this class.
        this.input = input;
    }

    /**
     * 获取上传分片要使用的输入流。
     *
     * @return 上传分片要使用的输入流。
     * @see UploadPartRequest#setInput(InputStream)
     * @see UploadPartRequest#withInput(InputStream)
     */
    public InputStream getInput() {
        return input;
    }

    /**
     * 设置上传分片要使用的输入流。
     *
     * @param input 上传分片要使用的输入流。
     * @return 上传分片的请求对象。
     * @see UploadPartRequest#setInput(InputStream)
     * @see UploadPartRequest#getInput()
     */
    public UploadPartRequest withInput(InputStream input) {
        this.input = input;
        return this;
    }

    /**
     * 设置上传分片的大小。
     *
     * @param partSize 分片大小。
     * @see UploadPartRequest#getPartSize()
     * @see UploadPartRequest#withPartSize(long)
     */
    public void setPartSize(long partSize) {
        // Not checked against the stream's real length here.
        this.partSize = partSize;
    }

    /**
     * 获取上传分片的大小。
     *
     * @return 上传分片的大小。
     * @see UploadPartRequest#setPartSize(long)
     * @see UploadPartRequest#withPartSize(long)
     */
    public Long getPartSize() {
        // Null when never set.
        return partSize;
    }

    /**
     * 设置上传分片的大小。
     *
     * @param partSize 上传分片的大小。
     * @return 上传分片的请求对象。
     * @see UploadPartRequest#setPartSize(long)
     * @see UploadPartRequest#getPartSize()
     */
    public UploadPartRequest withPartSize(long partSize) {
        this.partSize = partSize;
        return this;
    }

    private String bucketName;
    private String keyName;
    private String uploadId;
    /**
     * Part number and part size are boxed so that an unset value reads as null rather than 0.
     */
    private Integer partNumber;
    private InputStream input;
    private Long partSize;
}
