/*
 * Builds an SSLSocketFactory and its X509TrustManager for an OkHttp client. The given certificates
 * go into a fresh in-memory trust store; with none, the platform's default trust is used. A BKS
 * key store and password, when both are given, add client keys. Every input stream is consumed,
 * and any failure is thrown as an AssertionError.
 */
package com.hm.library.http.okhttp.https;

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
 * Builds an SSL socket factory trusting the given certificates (or the platform's trust store
 * when none are given), with an optional client key store.
 */
public class HttpsUtils {
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    public static SSLParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            KeyStore trustStore = null;
            if (certificates != null && certificates.length > 0) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null);
                int i = 0;
                for (InputStream in : certificates) {
                    // Aliases are cert0, cert1 and so on in array order. Each stream is closed
                    // once its certificate is read.
                    trustStore.setCertificateEntry("cert" + i++, cf.generateCertificate(in));
                    in.close();
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null key store makes the factory use the platform's default
            // trusted certificates.
            tmf.init(trustStore);
            X509TrustManager tm = null;
            // If several X509 trust managers are returned, the last one is kept.
            for (TrustManager t : tmf.getTrustManagers()) if (t instanceof X509TrustManager) tm = (X509TrustManager) t;
            KeyManager[] keyManagers = null;
            // The client key store is read only when both the stream and the password are present.
            // The same password unlocks the store and its keys.
            if (bksFile != null && password != null) {
                KeyStore ks = KeyStore.getInstance("BKS");
                ks.load(bksFile, password.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyManagers, new TrustManager[]{tm}, null);
            SSLParams p = new SSLParams();
            p.sSLSocketFactory = ctx.getSocketFactory();
            p.trustManager = tm;
            return p;
        } catch (Exception e) {
            // Failures are wrapped in an Error, not an Exception, so callers' catch (Exception)
            // blocks do not catch them.
            throw new AssertionError(e);
        }
    }
}
