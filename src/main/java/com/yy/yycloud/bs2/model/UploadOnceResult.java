package com.yy.yycloud.bs2.model;

/**
 * 上传对象一次请求的返回结果。
 */
public class UploadOnceResult {
    /**
     * 设置本次上传的数据大小。
     *
     * @param bytes 上传数据大小。
     * @see UploadOnceResult#getBytesTransfered()
     */
    public void setBytesTransfered(long bytes) {
        // Kept as a primitive, so a result that was never filled reads 0 bytes, not null.
        this.bytesTransfered = bytes;
    }

    /**
     * 获取本次上传的数据大小。
     *
     * @return 本次上传的数据大小。
     * @see UploadOnceResult#setBytesTransfered(long)
     */
    public long getBytesTransfered() {
        return this.bytesTransfered;
    }

    /**
     * 设置本次上传的文件的ETag。
     *
     * @param eTag 文件ETag。
     * @see UploadOnceResult#getETag()
     */
    public void setETag(String eTag) {
        // ETag and download URL stay null until set.
        this.eTag = eTag;
    }

    /**
     * 获取本次上传的文件的ETag。
     *
     * @return 文件的ETag。
     * @see UploadOnceResult#setETag(String)
     */
    public String getETag() {
        return this.eTag;
    }

    /**
     * 设置上传的文件的下载地址。
     *
     * @param url 文件的下载地址。
     * @see UploadOnceResult#getDownloadUrl()
     */
    public void setDownloadUrl(String url) {
        this.downloadUrl = url;
    }

    /**
     * 获取上传的文件的下载地址。
     *
     * @return 文件的下载地址。
     * @see UploadOnceResult#setDownloadUrl(String)
     */
    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    private long bytesTransfered;
    private String eTag;
    private String downloadUrl;
}
