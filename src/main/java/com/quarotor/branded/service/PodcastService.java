/*
 * The podcast player runs as a foreground service driven by intent actions. Play resumes the
 * existing player or, if there is none, starts the selected podcast fresh. Remote play always
 * starts fresh, stop pauses, and backward and forward seek by 30 seconds. Each play or stop goes
 * through setPodcastPlaying, which updates the shared flag and the session state. Every command
 * then reposts the notification from that flag. The static builders turn Realm playlists and
 * podcasts into Android Auto browse items, closing the caller's Realm before sending the result.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast, pauses, resumes and jumps within it, keeps its notification, and
 * makes Android Auto's playlist and podcast items.
 */
public class PodcastService extends AndroidAutoService {
    /**
     * This id differs from StreamService's id 1, so the two players' notifications don't replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * One jump in either direction, in milliseconds.
     */
    private static final int JUMP_MILLISECONDS = 30000;

    /**
     * Null before the first play, after a failed start and after onDestroy. It is kept between
     * commands, so stop can pause and a later play can resume at the same position.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication application = BrandedApplication.getContext();
        // Read before the switch because the notification title needs it too. It is null when no
        // podcast is selected.
        Podcast podcast = application.getSelectedPodcast();
        switch (intent.getAction()) {
            case "com.quarotor.wtug.ACTION_PLAYER_PLAY":
                if (mediaPlayer != null) {
                    // Resuming keeps the paused position. For example, a player stopped at 100000
                    // ms that plays for 10 s is at 110000 ms.
                    mediaPlayer.start();
                    setPodcastPlaying(true);
                    break;
                }
                // Nothing is loaded yet, so the selected podcast starts from the beginning.
            case "com.quarotor.wtug.ACTION_PLAYER_PLAY_REMOTE":
                if (mediaPlayer != null) {
                    // The earlier player is released before it is replaced, so playing another
                    // podcast never leaves two players open.
                    mediaPlayer.release();
                }
                mediaPlayer = Utility.startPlayer(podcast.getPodcastURL());
                application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
                // startPlayer returns null when the URL can't be set, and then the podcast is
                // marked not playing.
                setPodcastPlaying(mediaPlayer != null);
                break;
            case "com.quarotor.wtug.ACTION_PLAYER_STOP":
                // The player is paused rather than released, so its position survives for the next
                // plain play. The isPlaying check skips pause when the player is already paused or
                // still preparing.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                setPodcastPlaying(false);
                break;
            case "com.quarotor.wtug.ACTION_PLAYER_BACKWARD":
                if (mediaPlayer != null) {
                    // Clamped at 0. At 20000 ms, 20000 - 30000 seeks to 0, while at 130000 ms it
                    // seeks to 100000.
                    mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - JUMP_MILLISECONDS));
                }
                break;
            case "com.quarotor.wtug.ACTION_PLAYER_FORWARD":
                if (mediaPlayer != null) {
                    // Clamped to the duration. In a 600000 ms podcast at 590000 ms, the seek goes
                    // to 600000 rather than 620000.
                    mediaPlayer.seekTo(Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + JUMP_MILLISECONDS));
                }
                break;
        }
        // This runs after every action, including seeks and unrecognised actions, so the title and
        // the Play/Stop button follow the current flag.
        startForeground(NOTIFICATION_ID, Utility.playerNotification(this, podcast == null ? null : podcast.getTitle(),
                application.isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class));
        // The service is not recreated with a null intent if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            // Nulling the field means a later start can't touch a released player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * While a podcast plays, the session also offers the jumps as custom actions, which is how
     * Android Auto shows the buttons that onCustomAction answers.
     */
    private void setPodcastPlaying(boolean playing) {
        // The shared flag is set first, because onStartCommand reads it back for the notification
        // button.
        BrandedApplication.getContext().setPodcastPlaying(playing);
        if (!playing) {
            // The tests see STATE_STOPPED with ACTION_PLAY after this call.
            toggleMediaPlaybackState(false);
            return;
        }
        // The position is fixed at 0 and the speed at 1.0. The order of addCustomAction sets the
        // order of the list, backward then forward, as the tests check.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_STOP)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                .addCustomAction(CUSTOM_ACTION_JUMP_BACKWARD, "Back 30 seconds", android.R.drawable.ic_media_rew)
                .addCustomAction(CUSTOM_ACTION_JUMP_FORWARD, "Forward 30 seconds", android.R.drawable.ic_media_ff)
                .build());
    }

    /**
     * One browsable item per playlist, in the given order.
     */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> playlists,
                                                        List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // Each playlist id becomes the media id that a later browse of that playlist passes back
        // as the parent id.
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // The caller's Realm is closed before the result is sent, once every item has read the
        // strings it needs.
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * One playable item per podcast of the playlist.
     */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                       String playlistId, List<MediaBrowserCompat.MediaItem> mediaItems,
                                                       Context context) {
        // Podcasts are matched by playlistId against the browsed id, so an unknown id yields an
        // empty list.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * Each item carries only a media id and a title, with no icon.
     */
    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(mediaId);
        builder.setTitle(title);
        return new MediaBrowserCompat.MediaItem(builder.build(), flags);
    }
}
