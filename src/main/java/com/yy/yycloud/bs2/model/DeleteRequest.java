package com.yy.yycloud.bs2.model;

/**
 * Same bucket and key fields as DeleteObjectRequest, but without a TransferStateChangeListener.
 * Both fields stay null until set and are not checked here.
 */
public class DeleteRequest extends BS2WebServiceRequest<DeleteRequest> {

    /**
     * 设置要删除对象所在的存储空间桶名。
     * @param bucketName 桶名。
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * 获取要删除对象所在的存储空间桶名。
     * @return 桶名。
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * 设置要删除对象所在的存储空间桶名。
     * @param bucketName 存储空间桶名。
     * @return 删除对象请求对象。
     */
    public DeleteRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }


    /**
     * 设置要删除对象的名称。
     * @param keyName 对象名称。
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * 获取要删除对象的名称。
     * @return 对象名称。
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * 设置要删除对象的名称。
     * @param keyName 对象名称。
     * @return 删除对象请求对象。
     */
    public DeleteRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    private String bucketName;
    private String keyName;
}
