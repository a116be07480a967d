/*
 * These Robolectric tests cover AndroidAutoService's browse tree, play-from-media-id, pause,
 * media-button, receiver and custom-action handling. Each test builds the service, takes the
 * session callback from the shared session and calls it directly. It then checks the next started
 * service intent, the selected podcast or the logged analytics. Browsing runs through
 * onLoadChildren with a TestResult that keeps the sent items. The load helper flattens those items
 * into strings of flags, media id, title and icon presence.
 */
package com.quarotor.branded.service;

import static android.os.Looper.getMainLooper;
import static com.quarotor.branded.receiver.NotificationReceiversTest.trackedEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.TestResult;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric does not hand a controller's commands to the session, so the session callbacks are
 * driven through the callback that the shared session holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    /**
     * Robolectric creates the application anew for each test, so the playing flags and the store
     * start empty.
     */
    private final BrandedApplication application = (BrandedApplication) RuntimeEnvironment.getApplication();
    /**
     * Fields initialise in order, so the service is created, and the shared session is set, before
     * callback reads it.
     */
    private final AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
    /**
     * mImpl and getCallback are internal to MediaSessionCompat and not part of its public API.
     */
    private final MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(
            ReflectionHelpers.getField(application.getmSession(), "mImpl"), "getCallback");

    @Test
    public void browsesListenLiveThenPlaylistsByTitleThenAPlaylistsPodcasts() {
        // With nothing stored, the root holds only Listen Live, and flag 2 is FLAG_PLAYABLE.
        assertEquals(List.of("2 listenLiveMediaId Listen Live with icon"), load("rootMediaId"));

        Realm realm = Realm.getDefaultInstance();
        // The playlists are stored in the order Weekend then Mornings. The listing below is
        // Mornings then Weekend, so the browse sorts rather than keeping insertion order.
        realm.copyToRealm(playlist("b", "Weekend"));
        realm.copyToRealm(playlist("a", "Mornings"));
        storePodcast("p1", "a");
        storePodcast("p2", "b");

        // After storing, the root also lists the browsable Podcasts entry, and flag 1 is
        // FLAG_BROWSABLE.
        assertEquals(List.of("2 listenLiveMediaId Listen Live with icon", "1 podcastsMediaId Podcasts with icon"), load("rootMediaId"));
        assertEquals(List.of("1 a Mornings", "1 b Weekend"), load("podcastsMediaId"));
        // Only p1 has playlist a, so p2 is left out.
        assertEquals(List.of("2 p1 Episode p1"), load("a"));
    }

    @Test
    public void playsListenLiveOrAStoredPodcastFromItsMediaIdAndIgnoresAnUnknownId() {
        storePodcast("p1", "a");

        // An id that matches neither Listen Live nor a stored podcast starts no service.
        callback.onPlayFromMediaId("unknown", null);
        assertNull(shadowOf(application).getNextStartedService());

        callback.onPlayFromMediaId("p1", null);
        // A podcast id selects that podcast and sends PodcastService the remote play action, which
        // always starts the podcast fresh.
        assertStarted(PodcastService.class, "com.quarotor.wtug.ACTION_PLAYER_PLAY_REMOTE");
        assertEquals("p1", application.getSelectedPodcast().getPodcastId());

        callback.onPlayFromMediaId("listenLiveMediaId", null);
        assertStarted(StreamService.class, "com.quarotor.wtug.ACTION_PLAYER_PLAY");
    }

    @Test
    public void pauseStopsThePlayingStreamAndIsTrackedOnlyInCarMode() {
        // Only the shared flag is set here, and no player runs.
        application.setPlaying(true);
        callback.onPause();
        assertStarted(StreamService.class, "com.quarotor.wtug.ACTION_PLAYER_STOP");
        assertEquals(List.of(), trackedEvents());

        // This switches the UI mode type to car, so the second pause is logged with the source
        // android auto.
        application.getSystemService(UiModeManager.class).enableCarMode(0);
        callback.onPause();
        assertEquals(List.of("streaming_player action=pause source=android auto"), trackedEvents());
    }

    @Test
    public void playPauseKeyStopsAPlayingPodcastAndResumesTheCurrentPlayerOtherwise() {
        // The key-up returns false and starts nothing. Otherwise the next assertStarted would read
        // that intent instead.
        assertFalse(callback.onMediaButtonEvent(mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(callback.onMediaButtonEvent(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // By default the current player is LISTENLIVE and nothing is playing, so play-pause
        // resumes the stream.
        assertStarted(StreamService.class, "com.quarotor.wtug.ACTION_PLAYER_PLAY");

        // With the podcast player current and marked playing, the same key stops the podcast
        // instead.
        application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        application.setPodcastPlaying(true);
        callback.onMediaButtonEvent(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertStarted(PodcastService.class, "com.quarotor.wtug.ACTION_PLAYER_STOP");
    }

    @Test
    public void mediaButtonReceiverConsumesOnlyBroadcastsThatCarryAKeyEvent() {
        // An inner class, so it is created through the service instance.
        BroadcastReceiver receiver = service.new MediaButtonIntentReceiver();
        application.registerReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));

        // An ordered broadcast lets isBroadcastAborted report the outcome. An intent without
        // EXTRA_KEY_EVENT is left for other receivers.
        application.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        shadowOf(getMainLooper()).idle();
        assertFalse(shadowOf(receiver).isBroadcastAborted());

        application.sendOrderedBroadcast(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY), null);
        shadowOf(getMainLooper()).idle();
        // A broadcast that carries a key event is aborted, so no later receiver sees it.
        assertTrue(shadowOf(receiver).isBroadcastAborted());
    }

    @Test
    public void jumpForwardGoesToPodcastServiceAndUnknownActionsAreIgnored() {
        callback.onCustomAction("unknown", null);
        assertNull(shadowOf(application).getNextStartedService());

        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertStarted(PodcastService.class, "com.quarotor.wtug.ACTION_PLAYER_FORWARD");
    }

    private List<String> load(String parentId) {
        TestResult<List<MediaBrowserCompat.MediaItem>> result = new TestResult<>();
        service.onLoadChildren(parentId, result);
        // Each item becomes "flags mediaId title", plus " with icon" when an icon bitmap is set.
        return result.sent.stream().map(item -> item.getFlags() + " " + item.getMediaId() + " " + item.getDescription().getTitle()
                + (item.getDescription().getIconBitmap() == null ? "" : " with icon")).collect(Collectors.toList());
    }

    private void assertStarted(Class<?> serviceClass, String action) {
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    private static Intent mediaButton(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    private static PodcastPlaylist playlist(String playlistId, String title) {
        PodcastPlaylist playlist = new PodcastPlaylist();
        playlist.setPlaylistId(playlistId);
        playlist.setTitle(title);
        return playlist;
    }

    /**
     * Shared with the other tests. The title is "Episode " plus the id and the URL is built from
     * the id, and PlaybackServicesTest registers that URL for p1 with ShadowMediaPlayer.
     */
    public static Podcast storePodcast(String podcastId, String playlistId) {
        Podcast podcast = new Podcast();
        podcast.setPodcastId(podcastId);
        podcast.setTitle("Episode " + podcastId);
        podcast.setPodcastURL("https://podcasts.test/" + podcastId + ".mp3");
        podcast.setPlaylistId(playlistId);
        // Returns the stored object, whose URL callers pass to setSelectedPodcastURL.
        return Realm.getDefaultInstance().copyToRealm(podcast);
    }
}
