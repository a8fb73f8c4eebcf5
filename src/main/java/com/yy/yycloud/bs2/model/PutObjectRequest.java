package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.ProgressListener;

import java.io.File;
import java.io.InputStream;

/**
 * 单文件上传请求对象。
 */
public class PutObjectRequest extends BS2WebServiceRequest<PutObjectRequest> {
    /**
     * 设置要上传对象所在的存储空间桶名。
     *
     * @param bucketName 桶名。
     * @see PutObjectRequest#getBucketName()
     * @see PutObjectRequest#withBucketName(String)
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * 获取要上传对象所在的存储空间桶名。
     *
     * @return 桶名。
     * @see PutObjectRequest#setBucketName(String)
     * @see PutObjectRequest#withBucketName(String)
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * 设置要上传对象所在的存储空间桶名。
     *
     * @param bucketName 存储空间桶名。
     * @return 上传对象请求对象。
     * @see PutObjectRequest#setBucketName(String)
     * @see PutObjectRequest#getBucketName()
     */
    public PutObjectRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    /**
     * 设置要上传对象的名称。
     *
     * @param keyName 对象名称。
     * @see PutObjectRequest#getKeyName()
     * @see PutObjectRequest#withKeyName(String)
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * 获取要上传对象的名称。
     *
     * @return 对象名称。
     * @see PutObjectRequest#setKeyName(String)
     * @see PutObjectRequest#withKeyName(String)
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * 设置要上传对象的名称。
     *
     * @param keyName 对象名称。
     * @return 上传对象请求对象。
     * @see PutObjectRequest#setKeyName(String)
     * @see PutObjectRequest#getKeyName()
     */
    public PutObjectRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    /**
     * 设置上传对象要使用的输入流。
     *
     * @param input 用于上传对象的输入流。
     * @see PutObjectRequest#getInput()
     * @see PutObjectRequest#withInput(InputStream)
     */
    public void setInput(InputStream input) {
        // Only the reference is kept. The stream is neither read, copied nor closed by this class.
        this.input = input;
    }

    /**
     * 获取上传对象要使用的输入流。
     *
     * @return 上传对象要使用的输入流。
     * @see PutObjectRequest#setInput(InputStream)
     * @see PutObjectRequest#withInput(InputStream)
     */
    public InputStream getInput() {
        return input;
    }

    /**
     * 设置上传对象要使用的输入流。
     *
     * @param input 上传对象要使用的输入流。
     * @return 上传对象请求对象。
     * @see PutObjectRequest#setInput(InputStream)
     * @see PutObjectRequest#getInput()
     */
    public PutObjectRequest withInput(InputStream input) {
        this.input = input;
        return this;
    }

    /**
     * 设置上传对象要使用的输入流的大小。
     *
     * @param size 输入流大小。
     * @see PutObjectRequest#getSize()
     * @see PutObjectRequest#withSize(long)
     */
    public void setSize(long size) {
        // Takes a primitive, so once set the size cannot be returned to null through this API.
        this.size = size;
    }

    /**
     * 获取上传对象要使用的输入流的大小。
     *
     * @return 输入流大小。
     * @see PutObjectRequest#setSize(long)
     * @see PutObjectRequest#withSize(long)
     */
    public Long getSize() {
        // Null when never set, and unboxing it to a long then throws NullPointerException.
        return size;
    }

    /**
     * 设置上传对象要使用的输入流的大小。
     *
     * @param size 输入流大小。
     * @return 上传对象请求对象。
     * @see PutObjectRequest#setSize(long)
     * @see PutObjectRequest#getSize()
     */
    public PutObjectRequest withSize(long size) {
        this.size = size;
        return this;
    }

    /**
     * 设置上传对象的分片大小。
     *
     * @param blockSize 上传对象的分片大小。
     * @see PutObjectRequest#getBlockSize()
     * @see PutObjectRequest#withBlockSize(long)
     */
    public void setBlockSize(long blockSize) {
        // Stored as given. Zero, negative or larger-than-size values are not rejected here.
        this.blockSize = blockSize;
    }

    /**
     * 获取上传对象的分片大小。
     *
     * @return 对象的分片大小。
     * @see PutObjectRequest#setBlockSize(long)
     * @see PutObjectRequest#withBlockSize(long)
     */
    public Long getBlockSize() {
        return blockSize;
    }

    /**
     * 设置上传对象的分片大小。
     *
     * @param blockSize 上传对象的分片大小
     * @return 上传对象请求对象。
     * @see PutObjectRequest#setBlockSize(long)
     * @see PutObjectRequest#getBlockSize()
     */
    public PutObjectRequest withBlockSize(long blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    /**
     * 设置上传的文件对象。
     *
     * @param file 要上传的文件。
     * @see PutObjectRequest#getFile()
     * @see PutObjectRequest#withFile(File)
     */
    public void setFile(File file) {
        // File and input stream are separate fields and both may be set. This class does not make
        // them exclusive.
        this.file = file;
    }

    /**
     * 获取上传的文件对象。
     *
     * @return 要上传的文件。
     * @see PutObjectRequest#setFile(File)
     * @see PutObjectRequest#withFile(File)
     */
    public File getFile() {
        return file;
    }

    /**
     * 设置上传的文件对象。
     *
     * @param file 要上传的文件。
     * @return 上传对象请求对象。
     * @see PutObjectRequest#setFile(File)
     * @see PutObjectRequest#getFile()
     */
    public PutObjectRequest withFile(File file) {
        this.file = file;
        return this;
    }

    /**
     * 设置对象上传过程的ProgressListener。
     *
     * @param progressListener ProgressListener。
     * @see PutObjectRequest#getProgressListener()
     * @see PutObjectRequest#withProgressListener(ProgressListener)
     */
    public void setProgressListener(ProgressListener progressListener) {
        // Accepts null, which replaces the NOOP default.
        this.progressListener = progressListener;
    }

    /**
     * 获取对象上传过程的ProgressListener。
     *
     * @return ProgressListener。
     * @see PutObjectRequest#setProgressListener(ProgressListener)
     * @see PutObjectRequest#withProgressListener(ProgressListener)
     */
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * 设置对象上传过程的ProgressListener。
     *
     * @param progressListener ProgressListener。
     * @return 上传对象请求对象。
     * @see PutObjectRequest#setProgressListener(ProgressListener)
     * @see PutObjectRequest#getProgressListener()
     */
    public PutObjectRequest withProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * 设置是否在上传数据流的时候强制使用一次上传。
     *
     * @param forceOnceUpload 是否在上传数据流的时候强制使用一次上传。
     * @see PutObjectRequest#getForceOnceUpload()
     * @see PutObjectRequest#withForceOnceUpload(boolean)
     */
    public void setForceOnceUpload(boolean forceOnceUpload) {
        this.forceOnceUpload = forceOnceUpload;
    }

    /**
     * 获取是否在上传数据流的时候强制使用一次上传。
     *
     * @return 是否在上传数据流的时候强制使用一次上传。
     * @see PutObjectRequest#setForceOnceUpload(boolean)
     * @see PutObjectRequest#withForceOnceUpload(boolean)
     */
    public boolean getForceOnceUpload() {
        // Returns false unless set, since the field is a primitive boolean.
        return forceOnceUpload;
    }

    /**
     * 设置是否在上传数据流的时候强制使用一次上传。
     *
     * @param forceOnceUpload 是否在上传数据流的时候强制使用一次上传。
     * @return 上传对象请求对象。
     * @see PutObjectRequest#setForceOnceUpload(boolean)
     * @see PutObjectRequest#getForceOnceUpload()
     */
    public PutObjectRequest withForceOnceUpload(boolean forceOnceUpload) {
        this.forceOnceUpload = forceOnceUpload;
        return this;
    }


    private String bucketName;
    private String keyName;
    private InputStream input;
    /**
     * Size and block size are boxed so that an unset value reads as null rather than 0.
     */
    private Long size;
    private Long blockSize;
    private File file;
    /**
     * Starts as ProgressListener.NOOP, so it is non-null unless null is set explicitly.
     */
    private ProgressListener progressListener = ProgressListener.NOOP;
    /**
     * Primitive, so it defaults to false and cannot be unset.
     */
    private boolean forceOnceUpload;
}
