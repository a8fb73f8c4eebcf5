package com.yy.yycloud.bs2.model;

/**
 * 分片上传对象返回的结果。
 */
public class UploadPartResult {
    /**
     * 设置本次上传的数据大小。
     *
     * @param bytes 上传数据大小。
     * @see UploadPartResult#getBytesTransfered()
     */
    public void setBytesTransfered(long bytes) {
        bytesTransfered = bytes;
    }

    /**
     * 获取本次分片上传的数据大小。
     *
     * @return 本次分片上传的数据大小。
     * @see UploadPartResult#setBytesTransfered(long)
     */
    public long getBytesTransfered() {
        return bytesTransfered;
    }

    /**
     * Primitive, so a result that was never filled reads 0 rather than null.
     */
    private long bytesTransfered;
}
