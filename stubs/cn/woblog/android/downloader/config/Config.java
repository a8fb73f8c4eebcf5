package cn.woblog.android.downloader.config;

/**
 * Stand-in for the android-downloader library's (cn.woblog, not served) manager settings.
 */
public class Config {
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private int downloadThread = 2;
    private int eachDownloadThread = 2;
    private int retryDownloadCount = 2;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * How many downloads run at once; further ones wait.
     */
    public int getDownloadThread() {
        return downloadThread;
    }

    public void setDownloadThread(int downloadThread) {
        this.downloadThread = downloadThread;
    }

    /**
     * Threads per download in the library; the stand-in fetches each file on one connection.
     */
    public int getEachDownloadThread() {
        return eachDownloadThread;
    }

    public void setEachDownloadThread(int eachDownloadThread) {
        this.eachDownloadThread = eachDownloadThread;
    }

    public int getRetryDownloadCount() {
        return retryDownloadCount;
    }

    public void setRetryDownloadCount(int retryDownloadCount) {
        this.retryDownloadCount = retryDownloadCount;
    }
}
