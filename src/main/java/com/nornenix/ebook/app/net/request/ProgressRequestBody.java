/*
 * Wraps another RequestBody, passing through its content type and length, and counts bytes as they
 * are written. writeTo routes the delegate's output through a ProgressSink, which tells the
 * listener the running total and the total length after every chunk.
 */
package com.nornenix.ebook.app.net.request;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {
    protected RequestBody delegate;
    protected ProgressListener listener;
    protected ProgressSink sink;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener listener) {
        this.delegate = requestBody;
        this.listener = listener;
    }

    public MediaType contentType() {
        return this.delegate.contentType();
    }

    public long contentLength() {
        try {
            return this.delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            // -1 reports an unknown length when the delegate throws.
            return -1;
        }
    }

    public void writeTo(BufferedSink target) throws IOException {
        // A fresh sink per writeTo call restarts the count at 0 if the body is written again.
        this.sink = new ProgressSink(target);
        BufferedSink bufferedSink = Okio.buffer(this.sink);
        this.delegate.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through ProgressSink to the target; without it
        // they could stay buffered and the final progress would not be reported.
        bufferedSink.flush();
    }

    protected final class ProgressSink extends ForwardingSink {
        private long bytesWritten = 0;

        public ProgressSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // A chunk is counted only after the delegate accepts it. contentLength() is asked again
            // for every chunk.
            super.write(source, byteCount);
            this.bytesWritten += byteCount;
            ProgressRequestBody.this.listener.onProgress(this.bytesWritten, ProgressRequestBody.this.contentLength());
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten, long contentLength);
    }
}
