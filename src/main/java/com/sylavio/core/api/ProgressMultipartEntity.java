/*
 * Wraps a multipart HTTP entity so that writing its body reports progress. writeTo hands the
 * superclass a ProgressOutputStream around the real stream. Each write through that stream adds to
 * a running byte count and passes the total to the listener given at construction. Each writeTo
 * call builds a new stream, so the count restarts at zero.
 */
package com.sylavio.core.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;

public class ProgressMultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

    private final ProgressListener2 progressListener;

    public ProgressMultipartEntity(final HttpMultipartMode mode,
                                   String subtype, Charset charset, final ProgressListener2 listener) {
        super(mode, subtype, charset);

        this.progressListener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, progressListener));
    }

    public static class ProgressOutputStream extends FilterOutputStream
    {
        private final ProgressListener2 listener;
        private long bytesWritten;

        public ProgressOutputStream(final OutputStream out, final ProgressListener2 listener)
        {
            super(out);
            this.listener = listener;
            this.bytesWritten = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException
        {
            // Forwarding the whole chunk avoids FilterOutputStream's default byte-by-byte loop,
            // which would report progress once per byte through write(int).
            out.write(buffer, offset, length);
            bytesWritten += length;
            // Progress is the running total, not the chunk size: writes of 4096 and 1024 bytes
            // report 4096 and then 5120.
            listener.onProgress(bytesWritten);
        }

        @Override
        public void write(int oneByte)
                throws IOException
        {
            out.write(oneByte);
            bytesWritten++;
            listener.onProgress(bytesWritten);

        }

    }

    public interface ProgressListener2 {
        public abstract void onProgress(long progress);
    }
}
