/*
 * Holds the inputs for resuming an upload: a PersistableUpload instance and a ProgressListener,
 * plus the retry, timeout, header, credential and DNS settings inherited from
 * BS2WebServiceRequest. Each setter and its with-method write the same field, and the with-methods
 * return this so that calls can be chained.
 */
package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.transfer.PersistableUpload;

/**
 * 断点续传的请求对象类。该类包含了断点续传功能所需的参数。
 */
public class ResumeUploadRequest extends BS2WebServiceRequest<ResumeUploadRequest> {

    /**
     * 设置本次断点续传所需的PersistableUpload实例。
     *
     * @param persistUpload PersistableUpload实例。
     * @see ResumeUploadRequest#getPersistableUpload()
     * @see ResumeUploadRequest#withPersistableUpload(PersistableUpload)
     */
    public void setPersistableUpload(PersistableUpload persistUpload) {
        this.persistUpload = persistUpload;
    }

    /**
     * 获取本次断点续传所需的PersistableUpload实例。
     *
     * @return PersistableUpload实例。
     * @see ResumeUploadRequest#setPersistableUpload(PersistableUpload)
     * @see ResumeUploadRequest#withPersistableUpload(PersistableUpload)
     */
    public PersistableUpload getPersistableUpload() {
        return persistUpload;
    }

    /**
     * 设置本次断点续传所需的PersistableUpload实例。
     *
     * @param persistUpload PersistableUpload实例。
     * @return 断点续传的请求对象。
     * @see ResumeUploadRequest#setPersistableUpload(PersistableUpload)
     * @see ResumeUploadRequest#getPersistableUpload()
     */
    public ResumeUploadRequest withPersistableUpload(PersistableUpload persistUpload) {
        this.persistUpload = persistUpload;
        // Because the base type parameter is ResumeUploadRequest, the inherited with-methods also
        // return this type, so they can be chained with this one in any order.
        return this;
    }

    /**
     * 设置本次断点续传的ProgressListener。
     *
     * @param progressListener ProgressListener实例。
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * 获取本次断点续传的ProgressListener。
     *
     * @return ProgressListener实例。
     */
    public ProgressListener getProgressListener() {
        // Returns NOOP unless a caller explicitly stored another listener or null.
        return progressListener;
    }

    /**
     * 设置本次断点续传的ProgressListener。
     *
     * @param progressListener ProgressListener实例。
     * @return 断点续传的请求对象。
     */
    public ResumeUploadRequest withProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * Has no default and stays null until a setter or with-method assigns it.
     */
    private PersistableUpload persistUpload;
    /**
     * Defaults to NOOP so a request built without a listener still holds a non-null one; passing
     * null to the setter replaces that default.
     */
    private ProgressListener progressListener = ProgressListener.NOOP;
}
