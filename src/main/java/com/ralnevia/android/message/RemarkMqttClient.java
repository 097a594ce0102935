/*
 * Implements the message service's binder interface on top of a Paho MQTT asynchronous client that
 * connects over SSL using the bundled server.pem certificate. connect pulls host, port and login
 * data through reloadConfig and opens a persistent session. Incoming messages go to a "message"
 * handler thread and are dispatched through MessageDispatcher with the current callback, interact
 * mode and active chat id. Connection failures and losses post this object, as a Runnable, to a
 * "reconnect" handler thread with a doubling delay, and run retries connect under a partial wake
 * lock. Published chat payloads are registered with PublishRetryManager, whose retry-timeout
 * broadcasts come back through the same dispatch path.
 */
package com.ralnevia.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevia.android.AccountUtils;
import com.ralnevia.android.AppConfig;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.message.payload.MessagePayload;
import com.ralnevia.android.message.payload.PublishSeen;
import com.ralnevia.android.message.payload.SmilePayload;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class RemarkMqttClient extends RemarkMessageInterface.Stub
        implements Runnable, MqttCallback {
    private static final String TAG = RemarkMqttClient.class.getSimpleName();

    private MqttAsyncClient mqttClient;
    private MqttClientPersistence persistence;
    private final Random random = new Random();
    private PowerManager powerManager;
    private Handler mReconnectHandler;
    private Handler messageHandler;
    private int interactMode;
    private MessageCallback messageCallback;
    private String activeChatId;
    private MqttWakeLockPingSender pingSender;
    /**
     * Reconnect delay in milliseconds; it is doubled by each scheduleReconnect and set back to
     * 2000 on a successful connect.
     */
    private long reconnectDelay = 2000;

    private Context context;
    private SSLSocketFactory sslSocketFactory;
    /**
     * connecting and connected are set by connect's listener and by connectionLost; they stop
     * connect and scheduleReconnect from starting a second attempt.
     */
    private boolean connecting;
    private boolean connected;

    private String host;
    private int port;
    private String userId;
    private String token;
    private String clientId;

    public RemarkMqttClient(Context context) {
        this.context = context;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        {
            HandlerThread mReconnectHandlerThread = new HandlerThread("reconnect", 5);
            mReconnectHandlerThread.start();
            mReconnectHandler = new Handler(mReconnectHandlerThread.getLooper());
        }

        {
            HandlerThread mMessageHandlerThread = new HandlerThread("message", 5);
            mMessageHandlerThread.start();
            messageHandler = new Handler(mMessageHandlerThread.getLooper());
        }

        // Creating the retry manager here registers its broadcast receiver before any publish can
        // call startPublish.
        PublishRetryManager.getInstance(context);

        BroadcastReceiver publishRetryTimeoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A retry timeout carries a JSON string that goes through dispatchMessage the same
                // way as an arrived MQTT message.
                if (action.equals("com.ralnevia.android.local.broadcast.publish.retry.timeout")) {
                    dispatchMessage(intent.getStringExtra(
                            "com.ralnevia.android.local.broadcast.publish.retry.timeout.extra"));
                }
            }
        };

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(publishRetryTimeoutReceiver,
                        new IntentFilter("com.ralnevia.android.local.broadcast.publish.retry.timeout"));

        MessageDispatcher.init(context);

        // Loads credentials at construction, so a client object can already exist before the first
        // connect.
        reloadConfig();
    }

    private void reloadConfig() {
        try {
            // The SSL factory and file persistence are rebuilt on every call; if the certificate
            // cannot be read on the first call, sslSocketFactory stays null and hasCredentials
            // returns false.
            sslSocketFactory = RemarkUtils.createSslContext(context.getAssets().open("server.pem")).getSocketFactory();
            persistence = new MqttDefaultFilePersistence(context.getFilesDir().getAbsolutePath() + File.separator + TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (AccountUtils.isLoggedIn(context.getApplicationContext())) {
            host = AppConfig.getInstance(context).getPushHost();
            port = AppConfig.getInstance(context).getPushPort();
            userId = RemarkDbHelper.loadLoginSettings(context).getAsString("userid");
            token = RemarkDbHelper.loadLoginSettings(context).getAsString("token");
            clientId = RemarkDbHelper.loadLoginSettings(context).getAsString("mqtt_client_id");
        } else {
            host = null;
            port = -1;
            userId = null;
            token = null;
            clientId = null;
        }

        UserSession.loadUser(context);

        if (hasCredentials()) {
            try {
                if (pingSender == null) {
                    pingSender = new MqttWakeLockPingSender(context);
                }
                // An existing client is kept, so new host, port or client id values take effect
                // only after disconnect has cleared it.
                if (mqttClient == null) {
                    mqttClient = new MqttAsyncClient("ssl://" + host + ":" + port, clientId, persistence, pingSender);
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getPid() throws RemoteException {
        return Process.myPid();
    }

    @Override
    public int getRandomNumber() throws RemoteException {
        return random.nextInt();
    }

    @Override
    public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
        // intentionally empty
    }

    @Override
    public void connect() throws RemoteException {
        // Credentials are reloaded first, so a reconnect after disconnect cleared them picks them
        // up again if the user is still logged in.
        reloadConfig();

        Logger.debug(TAG, "connect #1 " + connected + " " + connecting + " " + hasCredentials());

        if (!connected && !connecting && hasCredentials()) {

            Logger.debug(TAG, "connect #2");

            try {
                // Recreates the ping sender and client when disconnect has cleared them.
                if (mqttClient == null) {
                    pingSender = new MqttWakeLockPingSender(context);
                    mqttClient = new MqttAsyncClient("ssl://" + host + ":" + port, clientId, persistence, pingSender);
                    Logger.debug(TAG, "connect #2.5 create MQTT client");
                }

                MqttConnectOptions connectOptions = new MqttConnectOptions();
                connectOptions.setSocketFactory(sslSocketFactory);
                connectOptions.setUserName(userId);
                connectOptions.setPassword(token.toCharArray());
                // A non-clean session asks the broker to keep this client id's subscriptions and
                // queued QoS 1 messages across reconnects.
                connectOptions.setCleanSession(false);
                // Sets this class as the MQTT callback, so connectionLost and messageArrived come
                // to it.
                mqttClient.setCallback(this);

                // Set before the asynchronous connect, so overlapping calls see connecting and
                // return without a second attempt.
                connecting = true;
                mqttClient.connect(connectOptions, this, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        connected = true;
                        connecting = false;
                        reconnectDelay = 2000;
                        // reset reconnect handler
                        mReconnectHandler.removeCallbacksAndMessages(null);
                        Logger.debug(TAG, "connect #3 success, connected with client id " + clientId);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Logger.debug(TAG, "connect #3 failed, retry later");
                        connected = false;
                        connecting = false;
                        exception.printStackTrace();
                        // reconnect if error accured
                        scheduleReconnect();
                    }
                });

            } catch (Exception e) {
                // Errors thrown synchronously, such as the client failing to be created, clear the
                // flag and take the same reconnect path as an asynchronous failure.
                connecting = false;
                e.printStackTrace();
                scheduleReconnect();
            }
        }
    }

    @Override
    public void disconnect() throws RemoteException {
        // Acts only while the client reports a live connection; otherwise the client, ping sender
        // and credentials are left as they are.
        if (isConnected()) {
            connected = false;
            connecting = false;
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }

            if (pingSender != null) {
                pingSender.stop();
                pingSender = null;
            }

            mqttClient = null;
            // Clearing credentials makes hasCredentials false until the next reloadConfig, which
            // connect always runs first.
            clearCredentials();
            Logger.debug(TAG, "disconnected");
        }
    }

    @Override
    public void subscribe(List<String> topics) throws RemoteException {
        Logger.debug(TAG, "subscribe " + topics);
        try {
            if (isConnected()) {
                // The QoS array is all zeros, so every topic is subscribed at QoS 0; nothing is
                // sent while disconnected.
                mqttClient.subscribe(topics.toArray(new String[0]), new int[topics.size()]);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsubscribe(List<String> topics) throws RemoteException {
        try {
            if (isConnected()) {
                mqttClient.unsubscribe(topics.toArray(new String[0]));
                Logger.debug(TAG, "unsubscribe " + topics);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void publish(String topic, MessagePayload payload) throws RemoteException {
        try {
            if (isConnected()) {
                if (payload != null && payload.getPublishPayload() != null) {
                    String message = new Gson().toJson(payload.getPublishPayload());
                    // Sent at QoS 1 and not retained.
                    mqttClient.publish(topic, message.getBytes(), 1, false);

                    // The chat just written to becomes the active chat id passed to
                    // MessageDispatcher.
                    setActiveChatId(payload.getPublishPayload().getMessage().getChatId());
                    Logger.debug(TAG, "publish message "
                            + payload.getPublishPayload().getMessage().getMessageId());
                }
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }

        // Registration with PublishRetryManager happens even when disconnected or when publish
        // threw, so the message is still tracked.
        if (payload != null && payload.getPublishPayload() != null) {
            PublishRetryManager.startPublish(context, payload.getPublishPayload());
        }
    }

    @Override
    public boolean isConnected() throws RemoteException {
        return mqttClient != null && mqttClient.isConnected();
    }

    @Override
    public void setInteractMode(int mode) throws RemoteException {
        Logger.debug(TAG, "user interact mode " + mode);
        interactMode = mode;
    }

    @Override
    public void setActiveChatId(String chatId) throws RemoteException {
        Logger.debug(TAG, "set active chat id " + chatId);
        activeChatId = chatId;
    }

    @Override
    public void setMessageCallback(MessageCallback cb) throws RemoteException {
        Logger.debug(TAG, "message callback from " + (cb != null ? cb.getName() : "empty"));
        messageCallback = cb;
    }

    @Override
    public void cancelNotification(int notificationId) throws RemoteException {
        MessageDispatcher.cancelNotification(notificationId);
    }

    @Override
    public boolean isPublishPending(String messageId) throws RemoteException {
        return PublishRetryManager.isPending(messageId);
    }

    @Override
    public void publishSeen(long remarkOwnerId, String remarkId) throws RemoteException {
        try {
            // A seen notice is sent only while connected and is not registered for retry.
            String message = new Gson().toJson(PublishSeen.from(remarkOwnerId, remarkId));
            if (isConnected()) {
                mqttClient.publish("chat", message.getBytes(), 1, false);
                Logger.debug(TAG, "publish seen " + message);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void publishSmile(String chatTopic, String remarkId) throws RemoteException {
        SmilePayload smilePayload = SmilePayload.from(context, chatTopic, remarkId);
        String message = new Gson().toJson(smilePayload);
        // The smile retry is scheduled before publishing, whether or not the client is connected.
        MessageDispatcher.getSmileRetryScheduler().scheduleRetry(smilePayload);

        if (isConnected()) {
            try {
                mqttClient.publish("chat", message.getBytes(), 1, false);
                Logger.debug(TAG, "publish smile " + message);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void connectionLost(Throwable cause) {
        connecting = false;
        connected = false;
        cause.printStackTrace();
        // reconnect if error accured
        scheduleReconnect();
    }

    private void scheduleReconnect() {
        // The delay doubles before it is used, so the first retry waits 4 seconds, then 8, then
        // 16, until a successful connect sets it back to 2000 ms.
        reconnectDelay *= 2;

        Logger.debug(TAG, "perform reconnect after "
                + TimeUnit.MILLISECONDS.toSeconds(reconnectDelay) + " seconds");
        // Nothing is posted while a connection exists or an attempt is running, though the delay
        // has still doubled.
        if (!connected && !connecting)
            mReconnectHandler.postDelayed(this, reconnectDelay);
    }

    @Override
    public void messageArrived(String topic, final MqttMessage message) throws Exception {
        // The bytes are decoded with the platform default charset.
        final String jsonString = new String(message.getPayload());
        Logger.debug(TAG, jsonString);

        // Posting hands the work to the single message thread, so Paho's callback returns at once
        // and messages are dispatched in arrival order.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchMessage(jsonString);
            }
        });
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    private void dispatchMessage(String jsonString) {
        MessageDispatcher.dispatch(context,
                messageCallback,
                interactMode,
                jsonString,
                activeChatId);
    }

    private void clearCredentials() {
        host = null;
        token = null;
        userId = null;
        port = -1;
        clientId = null;
    }

    /**
     * All six values must be present, with port other than -1 and the SSL factory loaded, before
     * connect will try.
     */
    private boolean hasCredentials() {
        return host != null &&
                token != null &&
                userId != null &&
                port != -1 &&
                sslSocketFactory != null &&
                clientId != null;
    }

    @Override
    public void run() {
        // A partial wake lock keeps the CPU running while the posted reconnect calls connect, and
        // finally releases it even if connect throws.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();
        try {
            connect();
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            wakeLock.release();
        }
    }
}
