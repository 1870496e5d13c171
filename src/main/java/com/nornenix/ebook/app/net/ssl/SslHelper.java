/*
 * Builds a TLS SSLContext from optional trusted certificates and an optional client keystore,
 * returning its socket factory and trust manager together. The trust side uses the given
 * certificates only, or the platform defaults when none are given. The key side adds client
 * authentication only when a BKS store is supplied. Any failure becomes an IllegalStateException.
 */
package com.nornenix.ebook.app.net.ssl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS配置: 不传证书时使用系统默认的信任库
 */
public class SslHelper {

    public static class SslConfig {
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * @param certificates 信任的证书，为null时信任系统默认证书
     * @param bksFile      客户端证书(BKS)，为null时不做双向认证
     * @param password     客户端证书的密码
     */
    public static SslConfig getSslConfig(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            // Left null when no certificates are given, which makes tmf.init fall back to the
            // system trust store.
            KeyStore trustStore = null;
            if (certificates != null) {
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < certificates.length; i++) {
                    // Each stream becomes one entry under an alias from its index (cert0, cert1
                    // and so on); the streams are read but not closed here.
                    trustStore.setCertificateEntry("cert" + i, factory.generateCertificate(certificates[i]));
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            X509TrustManager trustManager = null;
            // If several X509 managers are returned, the last one is used.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                }
            }
            KeyManager[] keyManagers = null;
            if (bksFile != null) {
                // A null password is treated as an empty one, both for loading the store and for
                // extracting keys.
                char[] pwd = password == null ? new char[0] : password.toCharArray();
                KeyStore clientStore = KeyStore.getInstance("BKS");
                clientStore.load(bksFile, pwd);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(clientStore, pwd);
                keyManagers = kmf.getKeyManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
            SslConfig config = new SslConfig();
            config.sslSocketFactory = sslContext.getSocketFactory();
            config.trustManager = trustManager;
            return config;
        } catch (Exception e) {
            throw new IllegalStateException("ssl setup failed", e);
        }
    }
}
