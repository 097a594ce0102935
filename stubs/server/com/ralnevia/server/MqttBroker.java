// Stand-in for the app's MQTT push server: Moquette over TLS plus the server's relay of chat, seen and smile messages and of the backend's pushes.
package com.ralnevia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevia.android.Remark;
import com.ralnevia.android.nano.RemarkProtos;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Function;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.subscriptions.ISubscriptionsDirectory;
import io.moquette.broker.subscriptions.Subscription;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * The broker the app connects to: TLS on the loopback port of {@link Remark#getPushPort()}, with
 * the key pair whose certificate the app ships as assets/server.pem. A client logs in with its
 * user id and token, checked against the backend. The app publishes everything to "chat" and
 * subscribes to nothing, so the server subscribes each client to its user's topic ("u/ID") when
 * it logs in (a persistent session keeps it) and sends that user's pushes there.
 */
public class MqttBroker {
    private static final String KEY_STORE = "broker.p12";
    private static final String KEY_STORE_PASSWORD = "remark-broker";

    /** Nano messages as the app's Gson reads them: their public proto fields only. */
    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.PROTECTED)
            .create();

    private final Function<String, Long> userIdForToken;
    private final BiConsumer<Long, String> remarkSeen;
    private final Server server = new Server();
    private ISubscriptionsDirectory subscriptions;

    /**
     * @param userIdForToken the backend's user for a token, null when the token is unknown
     * @param remarkSeen     records that a user (first) saw a remark; the backend then pushes the
     *                       seen receipt to the remark's author through {@link #deliver}
     */
    public MqttBroker(Function<String, Long> userIdForToken, BiConsumer<Long, String> remarkSeen) {
        this.userIdForToken = userIdForToken;
        this.remarkSeen = remarkSeen;
    }

    public void start() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("host", Remark.HOST);
        properties.setProperty("port", "disabled");
        properties.setProperty("ssl_port", String.valueOf(Remark.getInstance().getPushPort()));
        properties.setProperty("jks_path", KEY_STORE);
        properties.setProperty("key_store_type", "pkcs12");
        properties.setProperty("key_store_password", KEY_STORE_PASSWORD);
        properties.setProperty("key_manager_password", KEY_STORE_PASSWORD);
        properties.setProperty("allow_anonymous", "false");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(properties), Collections.singletonList(new Relay()),
                null, this::checkLogin, null);
        subscriptions = subscriptionsOf(server);
    }

    public void stop() {
        server.stopServer();
    }

    /**
     * A push the backend sends to a user (friend request, request accepted, new friend, remark
     * deleted, profile update, logout...), as the JSON the app's handlers read.
     */
    public void deliver(long userId, RemarkProtos.MQTTResponse push) {
        JsonObject json = GSON.toJsonTree(push).getAsJsonObject();
        // the app reads a seen remark's id as "remark" (PushSeen), a deleted one's as "remark_id"
        JsonElement remarkId = json.remove("remarkId");
        if (remarkId != null) {
            json.add(push.type == RemarkProtos.REMARK_SEEN ? "remark" : "remark_id", remarkId);
        }
        send(userId, json);
    }

    private boolean checkLogin(String clientId, String username, byte[] password) {
        if (username == null || password == null) {
            return false;
        }
        Long userId = userIdForToken.apply(new String(password, StandardCharsets.UTF_8));
        if (userId == null || !String.valueOf(userId).equals(username)) {
            return false;
        }
        subscriptions.add(new Subscription(clientId, new Topic(userTopic(userId)), MqttQoS.AT_LEAST_ONCE));
        return true;
    }

    private void send(long userId, JsonObject json) {
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName(userTopic(userId))
                .qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false)
                .payload(Unpooled.wrappedBuffer(json.toString().getBytes(StandardCharsets.UTF_8)))
                .build(), "relay");
    }

    private static String userTopic(long userId) {
        return "u/" + userId;
    }

    /**
     * Moquette has no public call that subscribes a client on the server's side: its directory of
     * subscriptions is reached through the broker's post office.
     */
    private static ISubscriptionsDirectory subscriptionsOf(Server server) {
        try {
            Field dispatcher = Server.class.getDeclaredField("dispatcher");
            dispatcher.setAccessible(true);
            Object postOffice = dispatcher.get(server);
            Field subscriptions = postOffice.getClass().getDeclaredField("subscriptions");
            subscriptions.setAccessible(true);
            return (ISubscriptionsDirectory) subscriptions.get(postOffice);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The other user of a one-to-one chat id ("7_42"), or null when the sender is not one of them.
     */
    private static Long peerOf(String chatId, long userId) {
        String[] ids = chatId == null ? new String[0] : chatId.split("_");
        if (ids.length != 2 || !(ids[0].equals(String.valueOf(userId)) || ids[1].equals(String.valueOf(userId)))) {
            return null;
        }
        return Long.parseLong(ids[0].equals(String.valueOf(userId)) ? ids[1] : ids[0]);
    }

    private Long userOf(JsonElement token) {
        return token == null || token.isJsonNull() ? null : userIdForToken.apply(token.getAsString());
    }

    /**
     * The server's side of what the app publishes on "chat": a chat message (10) goes to the peer
     * and is answered to the sender (8); a seen receipt (9) goes to the backend, which tells the
     * remark's author; a smile (13) goes to the peer and is answered to the sender (14).
     */
    private class Relay extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "remark-relay";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                if ("chat".equals(msg.getTopicName())) {
                    relay(new JsonParser().parse(msg.getPayload().toString(StandardCharsets.UTF_8)).getAsJsonObject(),
                            Long.parseLong(msg.getUsername()));
                }
            } finally {
                super.onPublish(msg);
            }
        }

        private void relay(JsonObject json, long connectedUserId) {
            switch (json.get("type").getAsInt()) {
                case RemarkProtos.NEW_CHAT:
                    relayChat(json.getAsJsonObject("message"), connectedUserId);
                    break;
                case RemarkProtos.REMARK_SEEN: {
                    Long viewer = userOf(json.get("token"));
                    if (viewer != null) {
                        remarkSeen.accept(viewer, json.get("remark").getAsString());
                    }
                    break;
                }
                case RemarkProtos.SMILE: {
                    Long from = userOf(json.get("token"));
                    Long peer = from == null ? null : peerOf(json.get("chatId").getAsString(), from);
                    JsonObject response = new JsonObject();
                    response.addProperty("type", RemarkProtos.SMILE_RESPONSE);
                    response.addProperty("code", peer != null ? 200 : 403);
                    response.add("chatId", json.get("chatId"));
                    response.add("messageId", json.get("messageId"));
                    if (peer != null) {
                        JsonObject smile = new JsonObject();
                        smile.addProperty("type", RemarkProtos.SMILE);
                        smile.add("chatId", json.get("chatId"));
                        smile.add("messageId", json.get("messageId"));
                        send(peer, smile);
                    }
                    send(connectedUserId, response);
                    break;
                }
            }
        }

        private void relayChat(JsonObject publish, long connectedUserId) {
            Long from = userOf(publish.get("fromPersonToken"));
            Long peer = from == null ? null : peerOf(publish.get("chatId").getAsString(), from);
            if (peer != null) {
                RemarkProtos.MessagePB message = new RemarkProtos.MessagePB();
                message.chatId = publish.get("chatId").getAsString();
                message.messageId = publish.get("messageId").getAsString();
                message.message = publish.has("message") ? publish.get("message").getAsString() : "";
                message.time = (int) (publish.get("t").getAsLong() / 1000);
                message.type = publish.get("messageType").getAsInt();
                message.fromPerson = new RemarkProtos.Person();
                message.fromPerson.id = from;
                message.toPerson = new RemarkProtos.Person();
                message.toPerson.id = peer;
                if (publish.has("remarkId")) {
                    message.remark = new RemarkProtos.RemarkPB();
                    message.remark.id = publish.get("remarkId").getAsString();
                    message.remark.actor = new RemarkProtos.Person();
                    message.remark.actor.id = publish.get("remarkOwnerId").getAsLong();
                }
                RemarkProtos.MQTTResponse push = new RemarkProtos.MQTTResponse();
                push.type = RemarkProtos.NEW_CHAT;
                push.message = message;
                deliver(peer, push);
            }
            JsonObject response = new JsonObject();
            response.addProperty("type", RemarkProtos.CHAT_RESPONSE);
            response.addProperty("code", peer != null ? 200 : 403);
            JsonObject responseMessage = new JsonObject();
            responseMessage.add("messageId", publish.get("messageId"));
            response.add("message", responseMessage);
            send(connectedUserId, response);
        }
    }
}
