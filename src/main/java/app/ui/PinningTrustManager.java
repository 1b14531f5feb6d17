/*
 * Accepts a server only when the SHA-256 hash of its leaf certificate matches a fixed fingerprint.
 * TlsSockets installs it as the sole trust manager, so the chain is never checked against any
 * certificate authority.
 */
package app.ui;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class PinningTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    // Accepts only a server whose leaf certificate has the pinned SHA-256 fingerprint
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate presented");
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // Only chain[0] is hashed, over its full DER encoding, so a reissued certificate with
            // the same key still fails the pin.
            String fp = TlsSockets.toHex(sha256.digest(chain[0].getEncoded()));
            if (!fp.equalsIgnoreCase("2d33242293a491b7468dfb6d79179c011a631ad0a94e7e89beb8912faac40bc9")) {
                throw new CertificateException("Server certificate pin mismatch");
            }
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as CertificateException, the only checked type this method may throw, so
            // the handshake fails.
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Empty list: no issuer names are offered to the peer.
        return new X509Certificate[0];
    }
}
