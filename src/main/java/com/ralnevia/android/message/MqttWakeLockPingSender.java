package com.ralnevia.android.message;

import android.content.Context;
import android.os.PowerManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Paho's ping sender for the push connection: after each keep-alive delay it checks the
 * connection for activity (sending a PINGREQ when due), holding a partial wake lock until the
 * ping is answered so the CPU does not sleep in between.
 */
public class MqttWakeLockPingSender implements MqttPingSender {
    private static final String TAG = MqttWakeLockPingSender.class.getSimpleName();

    private final PowerManager powerManager;
    private ClientComms comms;
    private Timer timer;

    public MqttWakeLockPingSender(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void init(ClientComms comms) {
        this.comms = comms;
    }

    @Override
    public void start() {
        // A new Timer each start, because stop cancels the old one and a cancelled Timer throws
        // IllegalStateException on schedule.
        timer = new Timer("MQTT Ping: " + comms.getClient().getClientId());
        schedule(comms.getKeepAlive());
    }

    @Override
    public void stop() {
        if (timer != null) {
            // Cancelling also discards a ping task still waiting to run.
            timer.cancel();
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // Paho calls this again after each check to set the next one, so each task runs once.
        timer.schedule(new PingTask(), delayInMilliseconds);
    }

    private class PingTask extends TimerTask {
        @Override
        public void run() {
            // A new lock on every run, released only once: by the answer callbacks, or just below
            // when no ping was sent.
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            // Returns a token only when a PINGREQ went out; otherwise it returns null and the
            // listener is never called.
            IMqttToken token = comms.checkForActivity(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    wakeLock.release();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    wakeLock.release();
                }
            });
            // No ping was due, so no answer will come to release the lock.
            if (token == null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
