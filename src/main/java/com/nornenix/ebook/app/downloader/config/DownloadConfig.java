/*
 * Mutable settings with defaults of 3 retries, two threads per task and 10000 ms for both connect
 * and read timeouts. DownloadTask reads them as it runs: retryCount bounds how many whole-download
 * retries follow the first try (3 allows four attempts), threadCount caps the number of Range
 * parts, and the timeouts are applied to every connection.
 */
package com.nornenix.ebook.app.downloader.config;

/**
 * 下载配置：失败重试次数、每个任务的下载线程数、连接与读取超时（毫秒）
 */
public class DownloadConfig {
    private int retryCount = 3;
    private int threadCount = 2;
    private int connectTimeout = 10000;
    private int readTimeout = 10000;

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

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
}
