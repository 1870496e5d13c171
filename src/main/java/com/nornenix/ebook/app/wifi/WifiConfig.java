/*
 * Holds the fixed TCP port on which WifiServer listens, read through getPort.
 */
package com.nornenix.ebook.app.wifi;

/**
 * WiFi传书的设置
 */
public class WifiConfig {

    /**
     * 传书服务监听的端口, 电脑浏览器打开 http://手机IP:端口
     */
    private static final int PORT = 12345;

    public static int getPort() {
        return PORT;
    }
}
