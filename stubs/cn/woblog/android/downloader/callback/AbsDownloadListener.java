package cn.woblog.android.downloader.callback;

import java.lang.ref.SoftReference;

/**
 * Stand-in for the android-downloader library's (cn.woblog, not served) listener base that carries
 * a soft reference to the object it reports to.
 */
public abstract class AbsDownloadListener implements DownloadListener {

    private SoftReference<Object> userTag;

    public AbsDownloadListener() {
    }

    public AbsDownloadListener(SoftReference<Object> userTag) {
        this.userTag = userTag;
    }

    public SoftReference<Object> getUserTag() {
        return userTag;
    }

    public void setUserTag(SoftReference<Object> userTag) {
        this.userTag = userTag;
    }
}
