package com.ralnevia.android.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevia.android.Remark;
import com.ralnevia.android.nano.RemarkProtos;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Another user's phone on the push server, as the app connects to it: a Paho client over TLS trusting the
 * broker's certificate (src/main/assets/server.pem), logged in with the user's id and token. It keeps the pushes
 * it gets and says things in chats the way the app publishes them on "chat".
 */
public final class FriendPhone implements MqttCallback {
    public final long userId;
    private final String token;
    private final MqttClient client;
    /**
     * Paho's thread adds pushes while the test thread streams over them. A copy-on-write list lets
     * both go on without locks.
     */
    private final List<JsonObject> pushes = new CopyOnWriteArrayList<>();

    public FriendPhone(long userId, String token) throws Exception {
        this.userId = userId;
        this.token = token;
        // This empty key store holds the broker's certificate alone, so the TLS connection trusts
        // that certificate and nothing else.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (FileInputStream pem = new FileInputStream("src/main/assets/server.pem")) {
            trusted.setCertificateEntry("broker", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(tls.getSocketFactory());
        // The push server takes the user's id as user name and the token as password.
        options.setUserName(String.valueOf(userId));
        options.setPassword(token.toCharArray());
        // The broker keeps this client's session, under the client id below, from one connection
        // to the next.
        options.setCleanSession(false);
        // There is one client id per user. By MQTT, a second phone of the same user connecting
        // takes over and drops the first.
        client = new MqttClient("ssl://" + Remark.HOST + ":" + Remark.PUSH_PORT, "phone" + userId, new MemoryPersistence());
        // The callback is set before connecting so that no push the broker sends at once on
        // connect is lost.
        client.setCallback(this);
        client.connect(options);
    }

    /** Sends a chat message of this type (0 text) to the user, as the app publishes one; returns its id. */
    public String say(long to, int type, String text) throws MqttException {
        JsonObject message = new JsonObject();
        // The smaller id comes first so both sides of a chat get the same id. Users 7 and 3 give
        // "3_7".
        message.addProperty("chatId", Math.min(userId, to) + "_" + Math.max(userId, to));
        // Time in milliseconds, then sender, then receiver, are run together: at 1000 from 3 to 7
        // it is "100037". Two says to the same user in one millisecond share an id.
        message.addProperty("messageId", System.currentTimeMillis() + "" + userId + to);
        message.addProperty("fromPersonToken", token);
        message.addProperty("message", text);
        message.addProperty("t", System.currentTimeMillis());
        message.addProperty("messageType", type);
        JsonObject publish = new JsonObject();
        publish.addProperty("type", RemarkProtos.NEW_CHAT);
        publish.add("message", message);
        // The message is delivered at least once (QoS 1) and not retained.
        client.publish("chat", publish.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        return message.get("messageId").getAsString();
    }

    /** Waits (running the app's main looper) for a push this phone got that matches, or null after thirty seconds. */
    public JsonObject push(Predicate<JsonObject> matching) throws InterruptedException {
        PhoneHost.waitFor(() -> pushes.stream().anyMatch(matching));
        // This is the earliest matching push, or null when none came before waitFor gave up.
        return pushes.stream().filter(matching).findFirst().orElse(null);
    }

    public void off() throws MqttException {
        // Paho closes only a disconnected client, so disconnect comes first.
        client.disconnect();
        client.close();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // A payload that is not a JSON object throws here, on Paho's thread, and Paho then drops
        // the connection.
        pushes.add(new JsonParser().parse(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
