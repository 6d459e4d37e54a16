/*
 * Wraps the stream the entity is written to in CountingOutputStream. Every byte of the multipart
 * body then passes a counter that hands the running total to the listener. The listener is called
 * on the writing thread, once per write call, and gets totals only. For a percentage, the caller
 * compares the totals with the entity's getContentLength.
 */
package com.brabeto.vtalkie.net.apache;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A MultipartEntity that tells its listener how many bytes it has written so far while it is
 * sent.
 */
@SuppressWarnings("deprecation")
public class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressListener mListener;

    public ProgressMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter is made per writeTo, so an entity written again counts from zero.
        super.writeTo(new CountingOutputStream(outstream, mListener));
    }

    public static interface ProgressListener {
        void transferred(long bytesSoFar);
    }

    /**
     * Passes every byte on and reports the running total after each write.
     */
    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener mListener;
        private long mTransferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            mListener = listener;
            mTransferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The bytes are passed on before counting, so a write that throws is never reported.
            // Writes of 4096 and then 100 bytes report 4096 and then 4196. FilterOutputStream's
            // own array write goes byte by byte; this override writes the whole slice in one call.
            out.write(b, off, len);
            mTransferred += len;
            mListener.transferred(mTransferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            mTransferred++;
            mListener.transferred(mTransferred);
        }
    }
}
