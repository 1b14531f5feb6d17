/*
 * Opens client TLS sockets whose server certificate is checked only by PinningTrustManager. One
 * SSLSocketFactory is built lazily on first use and shared by all later connect calls. toHex gives
 * PinningTrustManager the lowercase hex form of its digest.
 */
package app.ui;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TlsSockets {

    /**
     * volatile makes a fully built factory visible to threads that read it without the lock.
     */
    private static volatile SSLSocketFactory socketFactory;

    /**
     * Double-checked: the field is read once into a local for the fast path and rechecked under
     * the lock so only one factory is built; if building throws, the field stays null and the next
     * call retries.
     */
    private static SSLSocketFactory getSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLSocketFactory factory = socketFactory;
        if (factory != null) return factory;
        synchronized (TlsSockets.class) {
            if (socketFactory != null) return socketFactory;
            TrustManager[] trustManagers = new TrustManager[]{new PinningTrustManager()};
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers: no client certificate is offered.
            context.init(null, trustManagers, new SecureRandom());
            socketFactory = context.getSocketFactory();
            return socketFactory;
        }
    }

    public static Socket connect(String host, int port, int connectTimeoutMs) throws IOException {
        try {
            SSLSocketFactory factory = getSocketFactory();
            SSLSocket socket = (SSLSocket) factory.createSocket();
            socket.setUseClientMode(true);
            // The timeout bounds only the TCP connect; the explicit handshake that follows makes a
            // pin mismatch surface here rather than on the first read or write.
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            socket.startHandshake();
            return socket;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS connect failed: " + e.getMessage(), e);
        }
    }

    private TlsSockets() {
    }

    /**
     * Two lowercase digits per byte; e.g. byte 0xAB (-85) gives (b >> 4) & 0xF = 10, so 'a', and b
     * & 0xF = 11, so 'b'. The mask drops the sign bits the shift copies in.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
