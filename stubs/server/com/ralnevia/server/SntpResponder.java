// Stand-in for the app's backend, time part: an SNTP server on the NTP port of the settings that answers with this machine's clock.
package com.ralnevia.server;

import com.ralnevia.android.Remark;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Answers each 48-byte client request (RFC 4330): mode 4 (server), stratum 1, the client's
 * transmit timestamp echoed as originate, and receive and transmit timestamps from
 * System.currentTimeMillis().
 */
public class SntpResponder {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private DatagramSocket socket;

    public void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(Remark.HOST, Remark.NTP_PORT));
        final DatagramSocket serving = socket;
        Thread thread = new Thread("sntp-responder") {
            @Override
            public void run() {
                byte[] buf = new byte[48];
                while (!serving.isClosed()) {
                    try {
                        DatagramPacket request = new DatagramPacket(buf, buf.length);
                        serving.receive(request);
                        long received = System.currentTimeMillis();
                        if (request.getLength() < 48 || (buf[0] & 0x7) != 3) {
                            continue;
                        }
                        byte[] reply = new byte[48];
                        reply[0] = (byte) ((buf[0] & 0x38) | 4); // LI 0, client's version, mode 4
                        reply[1] = 1; // stratum: primary reference
                        reply[2] = buf[2]; // poll
                        reply[3] = (byte) -20; // precision, about a microsecond
                        System.arraycopy("LOCL".getBytes("US-ASCII"), 0, reply, 12, 4);
                        writeTimestamp(reply, 16, received);
                        System.arraycopy(buf, 40, reply, 24, 8);
                        writeTimestamp(reply, 32, received);
                        writeTimestamp(reply, 40, System.currentTimeMillis());
                        serving.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    } catch (IOException e) {
                        // closed by stop(), or one bad packet: the loop condition decides
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static void writeTimestamp(byte[] buf, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buf[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
