/*
 * Foreground service that drives playback from start intents: the "type" extra picks play or stop,
 * and "index" names the engine player. On creation it goes foreground with a "Loading"
 * notification. Play replaces that text with the "PatternName" extra and starts the engine. Stop
 * pauses the engine, passes 0 to its seek, and ends the service along with its notification. The
 * channel id "guitarPlaying" and notification id 1 are shared between creation and update, so each
 * update replaces the same notification.
 */
package com.evderio.minitar.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.evderio.minitar.MainActivity;
import com.evderio.minitar.R;
import com.evderio.music.MusicEngine;

/**
 * Our music service which provides playback updates to notification bar
 */
public class MinitarService extends Service {

    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for buildNotification, which uses it for the pending intent and the builder.
        context = this;
        // set the default notification for this service
        startPlaybackNotification("Loading");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry "type"; values other than "play" and "stop" are ignored.
        String type = intent.getStringExtra("type");

        if (type.equals("play")) {
            handlePlay(intent);
        } else if (type.equals("stop")) {
            handleStop(intent);
        }

        // The system will not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }

    private void handleStop(Intent intent) {
        MusicEngine.getInstance().onPlayPause(false, intent.getIntExtra("index", 0));
        MusicEngine.getInstance().setSeekTo(0);
        stopPlayback();
    }

    private void handlePlay(Intent intent) {
        updateNotification(intent.getStringExtra("PatternName"));
        MusicEngine.getInstance().onPlayPause(true, intent.getIntExtra("index", 0));
    }

    private Notification buildNotification(String patternText) {
        // what you see when you pull down the notification
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping brings an existing MainActivity to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // Must match the channel id created in startPlaybackNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "guitarPlaying");
        builder.setSmallIcon(R.drawable.ic_white_note);
        builder.setTicker(patternText);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(patternText);
        builder.setContentIntent(pendingIntent);
        // Ongoing, so the user cannot swipe it away while playback runs.
        builder.setOngoing(true);
        builder.setColor(Color.GREEN);
        return builder.build();
    }

    private void startPlaybackNotification(String patternText) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Notification Channel is important for Oreo and Above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // String id, CharSequence name, int importance
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel("guitarPlaying", "Now Playing", importance);
                channel.setDescription("Shows current playing guitar pattern");
                // A silent channel, so the update for each pattern makes no sound.
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
            startForeground(1, buildNotification(patternText));
        }
    }

    public void updateNotification(String patternText) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Uses the same id as startForeground, so this replaces the text of the foreground
            // notification.
            notificationManager.notify(1, buildNotification(patternText));
        }
    }

    public void stopPlayback() {
        // stop the service
        stopSelf();
        // remove the notification
        stopForeground(true);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

}
