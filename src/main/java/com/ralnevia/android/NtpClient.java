package com.ralnevia.android;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * Minimal SNTP client that estimates network time from a single request and response.
 */
public class NtpClient {

    private long ntpTime;
    private long elapsedTicks;
    private long roundTripDelay;

    public boolean syncWithServer(String host, int timeout) {

        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            InetAddress address = InetAddress.getByName(host);

            // 48 bytes is the size of an NTP packet. The port is the NTP setting's.
            byte[] buf = new byte[48];

            DatagramPacket packet =
                    new DatagramPacket(buf, buf.length, address, Remark.getInstance().getNtpPort());

            // set mode = 3 (client) and version = 3 in the first byte of the packet (NTPv3)
            buf[0] = 0x1B; // 0x1B == 27

            // Create a timestamp of the time the packet has been sent from client to server
            long requestTime = System.currentTimeMillis();
            // elapsedRealtime refers to the time since boot, including SLEEP.
            long requestTicks = SystemClock.elapsedRealtime();

            // -----------------------------------------------------------------------------------
            // get current time and write it to the request packet
            writeTimestamp(buf, 40, requestTime);

            socket.send(packet);

            // Read response
            packet = new DatagramPacket(buf, buf.length);
            // The response overwrites buf, which the request also used.
            socket.receive(packet);

            // Immediately record the incoming timestamp
            long responseTicks = SystemClock.elapsedRealtime();
            // Wall-clock receive time equals the send time plus the monotonic elapsed interval.
            long responseTime = requestTime + (responseTicks - requestTicks);

            // -----------------------------------------------------------------------------------
            // read the originate, receive and transmit timestamps from the returned packet
            long originateTime = readTimestamp(buf, 24);     // T0
            long receiveTime = readTimestamp(buf, 32);       // T1
            long transmitTime = readTimestamp(buf, 40);       //T2

            // Calculate delays and offsets (in ms)
            long roundTripTime = (responseTicks - requestTicks) -
                    (transmitTime - receiveTime);

            // θ = (1/2) * [(T2 - T3) + (T1 - T0)]
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            // -----------------------------------------------------------------------------------
            // network time at the moment the response was received
            ntpTime = responseTime + clockOffset;
            elapsedTicks = responseTicks;
            roundTripDelay = roundTripTime;

        } catch (Exception e) {
            // Any failure, including a timeout, unknown host or bad packet, returns false and
            // leaves earlier results unchanged.
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }

    public long getNtpTime(){
        return ntpTime;
    }

    private long readUnsignedInt(byte[] buffer, int offset) {

        byte b0 = buffer[offset];
        byte b1 = buffer[offset + 1];
        byte b2 = buffer[offset + 2];
        byte b3 = buffer[offset + 3];

        // convert signed bytes to unsigned values
        int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
        int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
        int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
        int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

        return ((long)i0 << 24) + ((long)i1 << 16) + ((long)i2 << 8) + (long)i3;
    }

    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        // milliseconds
        return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private void writeUnsignedInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte)(value >> 24);
        buffer[offset + 1] = (byte)(value >> 16);
        buffer[offset + 2] = (byte)(value >> 8);
        buffer[offset + 3] = (byte)(value >> 0);
    }

    private void writeTimestamp(byte[] buffer, int offset, long time) {
        // consider offset for number of seconds between Jan 1, 1900 (NTP epoch) and Jan 1, 1970 (Java epoch)
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += 2208988800L; // 2208988800 is the number of seconds between 1900 and 1970

        // write seconds in big endian format
        writeUnsignedInt(buffer, offset, (int)seconds);

        // write fraction in big endian format
        long fraction = milliseconds * 0x100000000L / 1000L;
        writeUnsignedInt(buffer, offset + 4, (int)fraction);

        // low order bits should be random data
        buffer[offset + 7] = (byte)(Math.random() * 255.0);
    }

    public static boolean isSystemTimeValid(){
        NtpClient sntpClient = new NtpClient();
        // Blocks on network I/O for up to 5 seconds, so it must not run on the main thread.
        if(sntpClient.syncWithServer(Remark.getInstance().getNtpHost(), 5000)) {
            long remoteTime = sntpClient.getNtpTime();
            long systemTime = System.currentTimeMillis();

            long delta = remoteTime - systemTime;
            long deltaDays = TimeUnit.MILLISECONDS.toDays(delta);

            // invalid when the system time is more than a year behind the network time
            return deltaDays <= 365;
        } else {
            // When the server is unreachable, the time is treated as valid.
            return true;
        }
    }
}
