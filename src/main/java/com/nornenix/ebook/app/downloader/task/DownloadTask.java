/*
 * Downloads one url into one file on the given executor. start() queues run(), which holds runLock
 * and calls download() until it finishes, is paused, or is superseded by a newer start(); a
 * failure raises a counter and the loop tries again. download() learns the size on first contact
 * and splits the file into byte ranges kept in partStart and partEnd, with the bytes written per
 * part in partDone. Part 0 is read on the calling thread while the other parts run as executor
 * jobs. When the server honours Range, progress is kept across pauses and retries, so each part
 * asks only for its missing bytes.
 */
package com.nornenix.ebook.app.downloader.task;

import com.nornenix.ebook.app.downloader.config.DownloadConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * 下载任务：服务器支持 Range 时文件分成 threadCount 段并行下载，暂停或出错后从已下载处继续；
 * 不支持时单线程从头下载。出错后整体重试 retryCount 次，仍失败则为失败状态（isPaused 为真，可重新开始）
 */
public class DownloadTask implements Runnable {
    public static final int STATE_WAITING = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_FINISHED = 5;
    public static final int STATE_FAILED = 6;

    public interface Listener {
        /** Called on state changes and, at most twice a second, on progress; on a worker thread. */
        void onChanged(DownloadTask task);
    }

    private final String url;
    private final File file;
    private final DownloadConfig config;
    private final ExecutorService executor;
    private final Listener listener;
    private final Object runLock = new Object();
    /**
     * 0 until the first start(), then one of the STATE_ constants; start() treats 0 like a paused
     * task.
     */
    private volatile int state;
    private volatile boolean paused;
    private volatile long totalSize;
    private volatile long lastNotified;
    /** Counts the calls to start() that queued a run. */
    private volatile int starts;
    /**
     * True only when the first request for bytes=0- was answered with 206; while false, every
     * download() starts over from byte 0 with a fresh split.
     */
    private boolean resumable;
    /**
     * null until the first download(); its length is the number of parts.
     */
    private long[] partStart;
    /** Last byte of each part, inclusive; -1 while the size is unknown. */
    private long[] partEnd;
    /**
     * Replaced by each split; volatile so getDownloadedSize on another thread reads the current
     * array.
     */
    private volatile AtomicLongArray partDone;

    public DownloadTask(String url, File file, DownloadConfig config, ExecutorService executor, Listener listener) {
        this.url = url;
        this.file = file;
        this.config = config;
        this.executor = executor;
        this.listener = listener;
    }

    public int getId() {
        return url.hashCode();
    }

    public File getFile() {
        return file;
    }

    public int getState() {
        return state;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Sums the bytes written by every part; 0 before the first split, when partDone is still null.
     */
    public long getDownloadedSize() {
        AtomicLongArray done = partDone;
        long sum = 0;
        for (int i = 0; done != null && i < done.length(); i++) {
            sum += done.get(i);
        }
        return sum;
    }

    /**
     * Queues a new, paused or failed task; a finished, queued or running one is left alone.
     */
    public void start() {
        synchronized (this) {
            // Only a task never started (state 0) or one with paused set, which includes a failed
            // one, can be queued. A running task has state 2 and paused false, so the call returns
            // here.
            if (state == STATE_FINISHED || (state != 0 && !paused)) {
                return;
            }
            paused = false;
            // A run still winding down from an earlier pause now sees start != starts and stops
            // without finishing, retrying or marking itself paused.
            starts++;
            state = STATE_WAITING;
        }
        // Notifying before execute lets listeners see STATE_WAITING before the run can change the
        // state.
        notifyChanged(true);
        executor.execute(this);
    }

    public void pause() {
        if (state != STATE_FINISHED) {
            // Only sets the flag; the read loops check it between buffers, so the run ends after
            // the current read and run() then records STATE_PAUSED.
            paused = true;
        }
    }

    @Override
    public void run() {
        // A run started while the paused one still winds down waits for it.
        synchronized (runLock) {
            // A queued run that waited on runLock returns at once if the earlier run already
            // finished.
            if (state == STATE_FINISHED) {
                return;
            }
            int failures = 0;
            // Captured so that a later start() ends this loop.
            int start = starts;
            while (!paused && start == starts) {
                try {
                    state = STATE_DOWNLOADING;
                    notifyChanged(true);
                    download();
                    // A pause or a newer start during download() makes the parts return early, so
                    // the task must not be marked finished here.
                    if (!paused && start == starts) {
                        state = STATE_FINISHED;
                    }
                    break;
                } catch (Exception e) {
                    // Failures count only while this run is current. With retryCount 3, the fourth
                    // failure marks the task failed and sets paused so start() accepts it again.
                    // An exception after a pause ends the loop because paused is already true.
                    if (!paused && start == starts && ++failures > config.getRetryCount()) {
                        state = STATE_FAILED;
                        paused = true;
                    }
                }
            }
            // A failed task keeps STATE_FAILED even though paused is set.
            if (paused && state != STATE_FAILED) {
                state = STATE_PAUSED;
            }
            notifyChanged(true);
        }
    }

    private void download() throws Exception {
        HttpURLConnection first = null;
        if (partStart == null || !resumable) {
            // First contact, or a server without Range: learn the size and start from byte 0.
            first = connect("bytes=0-", false);
            resumable = first.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            // With a 200 answer the Content-Length is used, which is -1 when the server sends
            // none.
            totalSize = resumable ? parseTotal(first.getHeaderField("Content-Range")) : first.getContentLength();
            // Part count is threadCount, but never more than totalSize and never less than 1; a
            // single part is used when the size is unknown or Range is not honoured. Example:
            // threadCount 2 with size 5 gives 2 parts, and size 1 gives 1 part.
            split(resumable && totalSize > 0 ? (int) Math.max(1, Math.min(config.getThreadCount(), totalSize)) : 1);
            file.getParentFile().mkdirs();
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            // Pre-sizing the file lets each part write at its own offset; an unknown size (-1)
            // leaves the file empty.
            out.setLength(Math.max(totalSize, 0));
            out.close();
        }
        // Parts 1 to n-1 run as executor jobs while part 0 runs here, reusing the first connection
        // when there is one.
        List<Future<Void>> others = new ArrayList<>();
        for (int i = 1; i < partStart.length; i++) {
            final int part = i;
            others.add(executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    readPart(part, null);
                    return null;
                }
            }));
        }
        Exception failure = null;
        try {
            readPart(0, first);
        } catch (Exception e) {
            failure = e;
        }
        // Waits for every part even after part 0 failed, so no job is still writing when a retry
        // starts; a failed part's error replaces any earlier one.
        for (Future<Void> f : others) {
            try {
                f.get();
            } catch (ExecutionException e) {
                failure = new IOException(e.getCause());
            }
        }
        if (failure != null) {
            throw failure;
        }
        // When the size was unknown, the total becomes the number of bytes read once the stream
        // ended.
        if (totalSize <= 0) {
            totalSize = getDownloadedSize();
        }
    }

    /**
     * Example: totalSize 10 and count 3 give size 3 and parts 0-2, 3-5 and 6-9, with the last part
     * taking the remainder. An unknown size gives one part starting at 0 with end -1.
     */
    private void split(int count) {
        long size = totalSize > 0 ? totalSize / count : 0;
        partStart = new long[count];
        partEnd = new long[count];
        for (int i = 0; i < count; i++) {
            partStart[i] = i * size;
            partEnd[i] = totalSize <= 0 ? -1 : (i == count - 1 ? totalSize - 1 : (i + 1) * size - 1);
        }
        // A new progress array drops any progress from an earlier split.
        partDone = new AtomicLongArray(count);
    }

    /**
     * Reads part i on from where it stopped, on the given connection or a new Range request.
     */
    private void readPart(int i, HttpURLConnection conn) throws IOException {
        // A length of -1 means read until the stream ends. Example: for part 3-5 the length is 3,
        // and with 2 bytes done the Range becomes bytes=5-5.
        long length = partEnd[i] < 0 ? -1 : partEnd[i] - partStart[i] + 1;
        // The part is already complete, so a supplied connection is closed and nothing is read.
        if (length >= 0 && partDone.get(i) >= length) {
            if (conn != null) {
                conn.disconnect();
            }
            return;
        }
        if (conn == null) {
            // When the end is unknown, the open-ended Range bytes=N- is sent.
            conn = connect("bytes=" + (partStart[i] + partDone.get(i)) + "-" + (length < 0 ? "" : String.valueOf(partEnd[i])), true);
        }
        try {
            InputStream in = conn.getInputStream();
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            try {
                out.seek(partStart[i] + partDone.get(i));
                byte[] buffer = new byte[8192];
                while (!paused) {
                    // left caps each read, so a part never writes past its end even if the server
                    // sends more.
                    long left = length < 0 ? buffer.length : length - partDone.get(i);
                    int n = left <= 0 ? -1 : in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n == -1) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    partDone.addAndGet(i, n);
                    notifyChanged(false);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        // A stream that ended short while not paused is an error; run() counts it as a failure and
        // retries from partDone.
        if (!paused && length >= 0 && partDone.get(i) < length) {
            throw new IOException("Connection closed before the end of part " + i + " of " + url);
        }
    }

    private HttpURLConnection connect(String range, boolean partial) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(config.getConnectTimeout());
        conn.setReadTimeout(config.getReadTimeout());
        conn.setRequestProperty("Range", range);
        int code = conn.getResponseCode();
        // For the first contact (partial false) a 200 is accepted as well. Part requests need 206,
        // because a 200 carries the body from byte 0, which would be written at the part's offset.
        if (code != HttpURLConnection.HTTP_PARTIAL && (partial || code != HttpURLConnection.HTTP_OK)) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn;
    }

    /** "bytes 0-99/100" gives 100; an unknown length ("*") gives -1. */
    private static long parseTotal(String contentRange) {
        try {
            return Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private void notifyChanged(boolean force) {
        long now = System.currentTimeMillis();
        // Forced calls skip the 500 ms throttle. Progress calls from all part threads share
        // lastNotified, so together they notify at most about twice a second.
        if (listener != null && (force || now - lastNotified >= 500)) {
            lastNotified = now;
            listener.onChanged(this);
        }
    }
}
