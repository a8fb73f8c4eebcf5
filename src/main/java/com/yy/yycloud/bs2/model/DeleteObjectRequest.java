package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.TransferStateChangeListener;

/**
 * 删除对象请求对象。
 */
public class DeleteObjectRequest extends BS2WebServiceRequest<DeleteObjectRequest> {
    /**
     * 设置要删除对象所在的存储空间桶名。
     *
     * @param bucketName 桶名。
     * @see DeleteObjectRequest#getBucketName()
     * @see DeleteObjectRequest#withBucketName(String)
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * 获取要删除对象所在的存储空间桶名。
     *
     * @return 桶名。
     * @see DeleteObjectRequest#setBucketName(String)
     * @see DeleteObjectRequest#withBucketName(String)
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * 设置要删除对象所在的存储空间桶名。
     *
     * @param bucketName 存储空间桶名。
     * @return 删除对象请求对象。
     * @see DeleteObjectRequest#setBucketName(String)
     * @see DeleteObjectRequest#getBucketName()
     */
    public DeleteObjectRequest withBucketName(String bucketName) {
        // Bucket and key stay null until set, and this class does not check that either is
        // present.
        this.bucketName = bucketName;
        return this;
    }

    /**
     * 设置要删除对象的名称。
     *
     * @param keyName 对象名称。
     * @see DeleteObjectRequest#getKeyName()
     * @see DeleteObjectRequest#withKeyName(String)
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * 获取要删除对象的名称。
     *
     * @return 对象名称。
     * @see DeleteObjectRequest#setKeyName(String)
     * @see DeleteObjectRequest#withKeyName(String)
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * 设置要删除对象的名称。
     *
     * @param keyName 对象名称。
     * @return 删除对象请求对象。
     * @see DeleteObjectRequest#setKeyName(String)
     * @see DeleteObjectRequest#getKeyName()
     */
    public DeleteObjectRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    /**
     * 设置删除对象时的TransferState变化监听器。
     *
     * @param transferStateChangeListener TransferState变化监听器。
     * @see DeleteObjectRequest#getTransferStateChangeListener()
     * @see DeleteObjectRequest#withTransferStateChangeListener(TransferStateChangeListener)
     */
    public void setTransferStateChangeListener(TransferStateChangeListener transferStateChangeListener) {
        // Accepts null, which replaces the NOOP default. getTransferStateChangeListener then
        // returns null.
        this.transferStateChangeListener = transferStateChangeListener;
    }

    /**
     * 获取删除对象时的TransferState变化监听器。
     *
     * @return TransferState变化监听器。
     * @see DeleteObjectRequest#setTransferStateChangeListener(TransferStateChangeListener)
     * @see DeleteObjectRequest#withTransferStateChangeListener(TransferStateChangeListener)
     */
    public TransferStateChangeListener getTransferStateChangeListener() {
        // Never null unless null was set explicitly, since the field starts as NOOP.
        return transferStateChangeListener;
    }

    /**
     * 设置删除对象时的TransferState变化监听器。
     *
     * @param transferStateChangeListener TransferState变化监听器。
     * @return 删除对象请求对象。
     * @see DeleteObjectRequest#setTransferStateChangeListener(TransferStateChangeListener)
     * @see DeleteObjectRequest#getTransferStateChangeListener()
     */
    public DeleteObjectRequest withTransferStateChangeListener(TransferStateChangeListener transferStateChangeListener) {
        this.transferStateChangeListener = transferStateChangeListener;
        return this;
    }

    private String bucketName;
    private String keyName;
    /**
     * Starts as TransferStateChangeListener.NOOP, so it is non-null even when the caller never
     * sets one.
     */
    private TransferStateChangeListener transferStateChangeListener = TransferStateChangeListener.NOOP;
}
