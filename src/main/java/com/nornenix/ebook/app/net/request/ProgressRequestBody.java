package com.nornenix.ebook.app.net.request;

import a.aa;
import a.u;

import b.c;
import b.d;
import b.g;
import b.l;
import b.r;

import java.io.IOException;

/**
 * Wraps another body and reports the running total of written bytes to listener. Type and length
 * are taken from the delegate.
 */
public class ProgressRequestBody extends aa {
    protected aa delegate;
    protected ProgressListener listener;
    protected ProgressSink sink;

    public ProgressRequestBody(aa requestBody, ProgressListener listener) {
        this.delegate = requestBody;
        this.listener = listener;
    }

    public u a() {
        return this.delegate.a();
    }

    public long b() {
        try {
            return this.delegate.b();
        } catch (IOException e) {
            e.printStackTrace();
            // Listeners then receive -1 as contentLength.
            return -1;
        }
    }

    public void a(d target) throws IOException {
        // Each write makes a fresh sink, so the count starts again at zero whenever the body is
        // written again.
        this.sink = new ProgressSink(target);
        d bufferedSink = l.a(this.sink);
        this.delegate.a(bufferedSink);
        // Flushes so every byte the delegate wrote passes through ProgressSink before returning.
        bufferedSink.flush();
    }

    protected final class ProgressSink extends g {
        private long bytesWritten = 0;

        public ProgressSink(r delegate) {
            super(delegate);
        }

        @Override
        public void a_(c source, long byteCount) {
            // A chunk is counted only after the delegate accepts it. b() is asked again for every
            // chunk.
            super.a_(source, byteCount);
            this.bytesWritten += byteCount;
            ProgressRequestBody.this.listener.onProgress(this.bytesWritten, ProgressRequestBody.this.b());
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten, long contentLength);
    }
}
