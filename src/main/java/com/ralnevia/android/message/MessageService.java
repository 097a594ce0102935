package com.ralnevia.android.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service, in the app's own process: its binder is the MQTT client, which RemarkApp
 * binds and then connects through MessageManager.
 */
public class MessageService extends Service {

    private RemarkMqttClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        // One client per service instance. Every bind gets this same object.
        client = new RemarkMqttClient(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The client is itself the IBinder, so a binder in the same process receives the object
        // directly.
        return client;
    }

    /**
     * A start (at boot, or the push service restart) connects the client. Sticky, so the system
     * restarts the service (and with it the client) after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MessageManager.getInstance(this).connect();
        return START_STICKY;
    }
}
