// Stand-in for libpd's PdService: a bound service that sets up and runs the audio through the
// stand-in PdAudio, in the foreground with a notification while it runs.
package org.puredata.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.puredata.android.io.PdAudio;

import java.io.IOException;

public class PdService extends Service {
    private static final String CHANNEL = "pd";

    public class PdBinder extends Binder {
        public PdService getService() {
            return PdService.this;
        }
    }

    private final PdBinder binder = new PdBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void initAudio(int sampleRate, int inChannels, int outChannels, float bufferMillis) throws IOException {
        PdAudio.initAudio(sampleRate, inChannels, outChannels);
    }

    /**
     * Starts the audio and goes to the foreground; tapping the notification sends intent.
     */
    public void startAudio(Intent intent, int icon, String title, String text) {
        PdAudio.startAudio(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
        startForeground(1, notification);
    }

    public void stopAudio() {
        PdAudio.stopAudio();
        stopForeground(true);
    }

    public boolean isRunning() {
        return PdAudio.isRunning();
    }
}
