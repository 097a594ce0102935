package com.ralnevia.android;

/**
 * The app's settings: where the backend API, the push broker, the upload server and the time
 * server are. Every host is this machine's loopback, where the stand-in servers listen on the
 * fixed ports below.
 */
public class Remark {
    /**
     * Every getter below builds its address from this host; changing it moves all four services at
     * once.
     */
    public static final String HOST = "127.0.0.1";
    public static final int API_PORT = 18080;
    /** http's own port: the Qiniu SDK sends the last step of a resumable upload there, whatever the host's port. */
    public static final int UPLOAD_PORT = 80;
    public static final int PUSH_PORT = 18883;
    public static final int NTP_PORT = 18123;

    /**
     * Built on first use. getInstance is synchronized, so two threads never make two instances.
     */
    private static Remark instance;

    public static synchronized Remark getInstance() {
        if (instance == null) {
            instance = new Remark();
        }
        return instance;
    }

    /**
     * The backend's base URL, with no trailing slash: every RemarkApi path starts with "/".
     */
    public String getApiEndPoint() {
        return "http://" + HOST + ":" + API_PORT;
    }

    /**
     * The MQTT broker; the app connects to ssl://host:port.
     */
    public String getPushHost() {
        return HOST;
    }

    public int getPushPort() {
        return PUSH_PORT;
    }

    /**
     * The broker's certificate (PEM text), handed over by whoever starts the broker through the
     * system property "remark.push.certificate".
     */
    public String getPushCertificate() {
        // The empty string when the property is unset.
        return System.getProperty("remark.push.certificate", "");
    }

    /**
     * The Qiniu upload host that PhotoUploadManager uses outside CN, on UPLOAD_PORT.
     */
    public String getUploadHost() {
        // No port in the string: 80 is http's default, so this URL already reaches UPLOAD_PORT.
        return "http://" + HOST;
    }

    /**
     * The SNTP server NtpClient checks the clock against, and its UDP port.
     */
    public String getNtpHost() {
        return HOST;
    }

    public int getNtpPort() {
        return NTP_PORT;
    }
}
