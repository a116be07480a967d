/*
 * The live stream plays as a foreground service. Play releases any old player and starts a new one
 * on the stream_url string resource, and it also marks Listen Live as the current player. Stop
 * releases the player. Both actions record the outcome in the shared playing flag. After any
 * action, the session state and the notification are set from that flag.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the live stream (Listen Live) from the stream URL setting and keeps its notification.
 */
public class StreamService extends AndroidAutoService {
    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication application = BrandedApplication.getContext();
        if ("com.quarotor.wtug.ACTION_PLAYER_PLAY".equals(intent.getAction())) {
            // The old player is released first, so repeated play commands restart the stream with
            // a single player.
            releasePlayer();
            mediaPlayer = Utility.startPlayer(getString(R.string.stream_url));
            // A null player means the stream URL couldn't be set, so playing stays false.
            application.setPlaying(mediaPlayer != null);
            application.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        } else if ("com.quarotor.wtug.ACTION_PLAYER_STOP".equals(intent.getAction())) {
            // Stop releases the player instead of pausing it, so the next play opens the stream
            // anew.
            releasePlayer();
            application.setPlaying(false);
        }
        // The tests see STATE_PLAYING with ACTION_STOP after play, and STATE_STOPPED with
        // ACTION_PLAY after stop.
        toggleMediaPlaybackState(application.isPlaying());
        startForeground(NOTIFICATION_ID, Utility.playerNotification(this, "Listen Live", application.isPlaying(),
                NotificationPlayerBroadcastReceiver.class));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
