package cn.woblog.android.downloader.exception;

/**
 * Stand-in for the android-downloader library's (cn.woblog, not served) download error.
 */
public class DownloadException extends RuntimeException {
    public static final int EXCEPTION_URL_NULL = 0;
    public static final int EXCEPTION_PATH_NULL = 1;
    public static final int EXCEPTION_URL_ERROR = 2;
    public static final int EXCEPTION_SERVER_ERROR = 3;
    public static final int EXCEPTION_PROTOCOL = 4;
    public static final int EXCEPTION_IO_EXCEPTION = 5;
    public static final int EXCEPTION_FILE_SIZE_ZERO = 6;
    public static final int EXCEPTION_PAUSE = 7;
    public static final int EXCEPTION_SERVER_SUPPORT_CODE = 8;
    public static final int EXCEPTION_OTHER = 9;

    private int code;

    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DownloadException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
