package app.ui;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server end of one client connection, played by a test on a free loopback port. Frames both
 * ways are [u16 n][n bytes], little-endian.
 */
class FakeServer {
    ServerSocket server;
    Socket peer;
    DataInputStream in;
    OutputStream out;

    /** Listens and returns the port for the client. */
    int listen() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return server.getLocalPort();
    }

    /** Takes the connection the client opened. */
    void accept() throws Exception {
        peer = server.accept();
        peer.setSoTimeout(10_000);
        in = new DataInputStream(peer.getInputStream());
        out = peer.getOutputStream();
    }

    /** The body of the client's next frame. */
    byte[] frame() throws Exception {
        byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
        in.readFully(body);
        return body;
    }

    /** The opcode of the client's next frame. */
    int op() throws Exception {
        return frame()[0] & 0xFF;
    }

    void send(int... payload) throws Exception {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) payload.length;
        frame[1] = (byte) (payload.length >> 8);
        for (int i = 0; i < payload.length; i++) frame[i + 2] = (byte) payload[i];
        out.write(frame);
        out.flush();
    }

    void close() throws Exception {
        if (peer != null) peer.close();
        if (server != null) server.close();
    }
}
