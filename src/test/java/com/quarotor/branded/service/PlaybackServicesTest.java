/*
 * These Robolectric tests drive StreamService and PodcastService through onStartCommand with
 * ACTION_PLAYER_ intents, advancing the main looper's clock between commands. ShadowMediaPlayer
 * gets media info for the stream and for podcast p1, so the players prepare and advance in
 * simulated time. A create listener captures each new MediaPlayer so its position can be read. The
 * checks cover the shared playing flags, the current player, the session's playback state and
 * custom actions, and the action of the foreground notification's button.
 */
package com.quarotor.branded.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServicesTest {
    private final BrandedApplication application = (BrandedApplication) RuntimeEnvironment.getApplication();
    /**
     * The most recently created player, set by the create listener.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        // ShadowMediaPlayer needs media info for each data source. MediaInfo takes the duration
        // and then the preparation delay: 3600000 ms for the stream and 600000 ms for p1, both
        // with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://podcasts.test/p1.mp3"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The listener runs for every MediaPlayer constructed, including the ones made inside
        // Utility.startPlayer.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @Test
    public void streamPlaysAndStopsWithItsNotificationAndSessionState() {
        StreamService service = Robolectric.buildService(StreamService.class).create().get();

        // Idling for 0 seconds still runs the queued prepare callback, so the player has started
        // by the next line.
        start(service, "PLAY", 0);
        assertTrue(player.isPlaying() && application.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, application.getCurrentPlayer());
        assertState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.ACTION_STOP);
        // While the stream plays, the button sends stop to the stream's own receiver.
        assertButton(service, NotificationPlayerBroadcastReceiver.class, "com.quarotor.wtug.BROADCAST_PLAYER_STOP");

        start(service, "STOP", 0);
        assertFalse(application.isPlaying());
        assertState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.ACTION_PLAY);
    }

    @Test
    public void podcastPlaysFromTheStartPausesResumesAndJumps() {
        application.setSelectedPodcastURL(AndroidAutoServiceTest.storePodcast("p1", "a").getPodcastURL());
        PodcastService service = Robolectric.buildService(PodcastService.class).create().get();

        // Remote play starts fresh, and idling 100 s leaves the position at 100000 ms.
        start(service, "PLAY_REMOTE", 100);
        // Kept so a later assertion can tell whether play reused this player or created a new one.
        MediaPlayer podcastPlayer = player;
        assertTrue(podcastPlayer.isPlaying() && application.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, application.getCurrentPlayer());
        List<PlaybackStateCompat.CustomAction> jumps = application.getmSession().getController().getPlaybackState().getCustomActions();
        assertEquals(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, jumps.get(0).getAction());
        assertEquals(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, jumps.get(1).getAction());

        start(service, "FORWARD", 0);
        // 100000 + 30000 = 130000, which is below the 600000 duration and so not clamped.
        assertEquals(130000, podcastPlayer.getCurrentPosition());
        start(service, "BACKWARD", 0);
        // 130000 - 30000 = 100000, which is above 0.
        assertEquals(100000, podcastPlayer.getCurrentPosition());

        start(service, "STOP", 100);
        assertFalse(podcastPlayer.isPlaying() || application.isPodcastPlaying());
        // The player is paused, so 100 more seconds leave the position at 100000.
        assertEquals(100000, podcastPlayer.getCurrentPosition());
        assertState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.ACTION_PLAY);
        assertButton(service, NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.wtug.BROADCAST_PLAYER_PLAY");

        start(service, "PLAY", 10);
        // A plain play with a player present resumes it, so no new player was created.
        assertSame(podcastPlayer, player);
        // Resumed at 100000 and ran for 10 s, giving 110000.
        assertEquals(110000, podcastPlayer.getCurrentPosition());
    }

    private static void start(Service service, String action, int secondsAfter) {
        // The suffix completes the action, so STOP becomes com.quarotor.wtug.ACTION_PLAYER_STOP.
        // The flags are 0 and the start id is 1.
        service.onStartCommand(new Intent("com.quarotor.wtug.ACTION_PLAYER_" + action), 0, 1);
        // idleFor advances the looper clock, and the shadow player's position follows that clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(secondsAfter));
    }

    private void assertState(int state, long actions) {
        PlaybackStateCompat playbackState = application.getmSession().getController().getPlaybackState();
        assertEquals(state, playbackState.getState());
        assertEquals(actions, playbackState.getActions());
    }

    private static void assertButton(Service service, Class<?> receiver, String action) {
        // Reads the first action of the last foreground notification and the intent saved in its
        // PendingIntent.
        Intent button = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        assertEquals(receiver.getName(), button.getComponent().getClassName());
        assertEquals(action, button.getAction());
    }
}
