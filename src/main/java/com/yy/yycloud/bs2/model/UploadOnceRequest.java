package com.yy.yycloud.bs2.model;

import java.io.InputStream;

/**
 * 通过输入流和大小上传对象一次请求对象。
 */
public class UploadOnceRequest extends BS2WebServiceRequest<UploadOnceRequest> {
    /**
     * 设置要上传对象所在的存储空间桶名。
     *
     * @param bucketName 桶名。
     * @see UploadOnceRequest#getBucketName()
     * @see UploadOnceRequest#withBucketName(String)
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * 获取要上传对象所在的存储空间桶名。
     *
     * @return 桶名。
     * @see UploadOnceRequest#setBucketName(String)
     * @see UploadOnceRequest#withBucketName(String)
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * 设置要上传对象所在的存储空间桶名。
     *
     * @param bucketName 存储空间桶名。
     * @return 上传对象请求对象。
     * @see UploadOnceRequest#setBucketName(String)
     * @see UploadOnceRequest#getBucketName()
     */
    public UploadOnceRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    /**
     * 设置要上传对象的名称。
     *
     * @param keyName 对象名称。
     * @see UploadOnceRequest#getKeyName()
     * @see UploadOnceRequest#withKeyName(String)
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * 获取要上传对象的名称。
     *
     * @return 对象名称。
     * @see UploadOnceRequest#setKeyName(String)
     * @see UploadOnceRequest#withKeyName(String)
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * 设置要上传对象的名称。
     *
     * @param keyName 对象名称。
     * @return 上传对象请求对象。
     * @see UploadOnceRequest#setKeyName(String)
     * @see UploadOnceRequest#getKeyName()
     */
    public UploadOnceRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    /**
     * 设置上传对象要使用的输入流。
     *
     * @param input 用于上传对象的输入流。
     * @see UploadOnceRequest#getInput()
     * @see UploadOnceRequest#withInput(InputStream)
     */
    public void setInput(InputStream input) {
        // Only the reference is kept. This class neither reads nor closes the stream, and does not
        // compare it with size.
        this.input = input;
    }

    /**
     * 获取上传对象要使用的输入流。
     *
     * @return 上传对象要使用的输入流。
     * @see UploadOnceRequest#setInput(InputStream)
     * @see UploadOnceRequest#withInput(InputStream)
     */
    public InputStream getInput() {
        return input;
    }

    /**
     * 设置上传对象要使用的输入流。
     *
     * @param input 上传对象要使用的输入流。
     * @return 上传对象请求对象。
     * @see UploadOnceRequest#setInput(InputStream)
     * @see UploadOnceRequest#getInput()
     */
    public UploadOnceRequest withInput(InputStream input) {
        this.input = input;
        return this;
    }

    /**
     * 设置上传对象的输入流的大小。
     *
     * @param size 输入流大小。
     * @see UploadOnceRequest#getSize()
     * @see UploadOnceRequest#withSize(long)
     */
    public void setSize(long size) {
        // Boxed into the Long field, so once set it cannot be cleared back to null through this
        // API.
        this.size = size;
    }

    /**
     * 获取上传对象的输入流的大小。
     *
     * @return 输入流大小。
     * @see UploadOnceRequest#setSize(long)
     * @see UploadOnceRequest#withSize(long)
     */
    public Long getSize() {
        // Null when never set, and unboxing it to a long then throws NullPointerException.
        return size;
    }

    /**
     * 设置上传对象的输入流的大小。
     *
     * @param size 输入流大小。
     * @return 上传对象请求对象。
     * @see UploadOnceRequest#setSize(long)
     * @see UploadOnceRequest#getSize()
     */
    public UploadOnceRequest withSize(long size) {
        this.size = size;
        return this;
    }

    private String bucketName;
    private String keyName;
    private InputStream input;
    /**
     * Unlike PutObjectRequest, there is no file, block size or listener field here. Size is boxed,
     * so unset reads as null.
     */
    private Long size;
}
