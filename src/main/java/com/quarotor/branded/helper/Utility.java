/*
 * These static helpers are shared by the playback services: a car UI mode check, a MediaPlayer
 * factory that prepares a URL asynchronously and starts it, and the builder of the player
 * notification. Both services call startPlayer when a fresh play begins. At the end of every
 * onStartCommand they call playerNotification, so the single notification button always matches
 * the playing flag they have just set.
 */
package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quarotor.branded.R;

import java.io.IOException;

public class Utility {
    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    private static final String PLAYER_CHANNEL_ID = "player";

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * A player of the URL that starts once prepared, or null when the URL can't be played.
     */
    public static MediaPlayer startPlayer(String url) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // If the source can't be set, the new player is released before returning null, so no
            // native player is left open. Callers treat null as not playing.
            mediaPlayer.setDataSource(url);
        } catch (IOException e) {
            Log.e("Utility", "Can't play " + url, e);
            mediaPlayer.release();
            return null;
        }
        // prepareAsync returns at once and start runs in the prepared callback. The returned
        // player is therefore not playing yet, and isPlaying stays false until preparation ends
        // and the looper runs the callback.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.prepareAsync();
        return mediaPlayer;
    }

    /**
     * A player's notification with one button, Stop while playing and Play otherwise, that sends
     * the matching broadcast to the player's own receiver.
     */
    public static Notification playerNotification(Context context, String title, boolean playing,
                                                  Class<? extends BroadcastReceiver> receiver) {
        // Creating a channel that already exists with this id keeps a single channel, so calling
        // this for every notification does not add channels.
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(PLAYER_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(context.getString(R.string.notification_channel_name)).build());
        Intent buttonIntent = new Intent(context, receiver);
        // While playing, the button sends BROADCAST_PLAYER_STOP with the pause icon and the label
        // Stop. When stopped, it sends BROADCAST_PLAYER_PLAY with the play icon and the label
        // Play.
        buttonIntent.setAction(playing ? "com.quarotor.wtug.BROADCAST_PLAYER_STOP" : "com.quarotor.wtug.BROADCAST_PLAYER_PLAY");
        PendingIntent button = PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, PLAYER_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Stop" : "Play", button)
                .build();
    }
}
