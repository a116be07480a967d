/*
 * Exposes the live stream and the stored podcasts to media browsers such as Android Auto, and
 * turns their transport commands into intents for StreamService or PodcastService. On creation it
 * reuses or creates one MediaSessionCompat kept on BrandedApplication, publishes its token and
 * installs a callback. Browse requests are answered from Realm: the root level is built here, and
 * the playlist and episode levels are delegated to PodcastService. Play, pause, stop and search
 * callbacks go through playAndroidAuto, resumeAndroidAuto or stopAndroidAuto, which pick the
 * service from the application's current player and playing flags. Custom jumps send intents
 * straight to PodcastService.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * The session is stored on BrandedApplication so that a later onCreate reuses it instead of
     * building another.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    /**
     * These custom action names arrive in onCustomAction and map to PodcastService's backward and
     * forward actions.
     */
    public final static String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public final static String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * These ids tell the browse levels apart in onLoadChildren; any other parentId is treated as a
     * playlist id.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    /**
     * In playAndroidAuto, any media id other than this one is looked up as a podcastId.
     */
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";

    /**
     * The token is handed to the browser framework through setSessionToken so that connecting
     * clients can control this session.
     */
    private MediaSessionCompat.Token mSessionToken;

    @Override
    public void onCreate() {
        super.onCreate();

        // The session and its token are prepared during creation, before any browser client loads
        // children or sends commands.
        setupMediaSession();
    }

    private void setupMediaSession() {
        // This names the nested media-button receiver as the session's media button component.
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(),
                MediaButtonIntentReceiver.class.getName());

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent is
        // reused with its extras replaced.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(
                this,
                0,
                new Intent(Intent.ACTION_MEDIA_BUTTON),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Only the first setup creates the session; later ones take the stored session, which
        // keeps the tag and receiver it was created with.
        if(BrandedApplication.getContext().getmSession() == null) {
            //Setup mSession
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mbrIntent);
            BrandedApplication.getContext().setmSession(mSession);
        }
        else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // A new controller is bound to the session token each time setup runs.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // These flags make the session deliver media buttons and transport controls to
        // mMediaSessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The session must be active for the system to route media buttons and controller commands
        // to it.
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);
        // The callback is set last; on a reused session it replaces any callback installed
        // earlier.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Accepts only ACTION_MEDIA_BUTTON broadcasts that carry a key event, prints the key action
     * and aborts the broadcast; it starts no playback itself.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver
    {
        /**
         * Holds the last key event received and is overwritten by each broadcast.
         */
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Other actions return before abortBroadcast, so they are left for later receivers.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }
            this.event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {}
            // This is reached only by media-button broadcasts that have a key event, so only those
            // are aborted.
            abortBroadcast();
        }
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root, whatever its package or uid, with no extras.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Items collect in this list and are sent through result.sendResult, either here or inside
        // PodcastService.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // A Realm instance is opened on each call. The root branch closes it here, and the other
        // branches pass it to PodcastService together with result.
        Realm androidAutoRealm = Realm.getDefaultInstance();

        // Playlists are queried and sorted by title for every parentId, though only the root and
        // PODCASTS_MEDIA_ID branches use them.
        RealmResults<PodcastPlaylist> possibleAndroidAutoPlaylists = androidAutoRealm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if(parentId.equals(ROOT_MEDIA_ID)) {
            //Generate the root menu items (Stream Live and Podcast playlists etc...)
            MediaDescriptionCompat.Builder androidAutoPlayLiveStreamBuilder = new MediaDescriptionCompat.Builder();
            androidAutoPlayLiveStreamBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            androidAutoPlayLiveStreamBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            androidAutoPlayLiveStreamBuilder.setTitle("Listen Live");
            // Listen Live is FLAG_PLAYABLE, so choosing it reaches onPlayFromMediaId with
            // LISTEN_LIVE_MEDIA_ID.
            MediaBrowserCompat.MediaItem androidAutoPlayLiveStream = new MediaBrowserCompat.MediaItem(androidAutoPlayLiveStreamBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(androidAutoPlayLiveStream);

            // The Podcasts folder appears only when at least one playlist exists. With zero
            // playlists, the root lists Listen Live alone. The folder is browsable, so opening it
            // calls onLoadChildren with PODCASTS_MEDIA_ID.
            if(possibleAndroidAutoPlaylists.size() > 0) {
                MediaDescriptionCompat.Builder androidAutoPodcastsBuilder = new MediaDescriptionCompat.Builder();
                androidAutoPodcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                androidAutoPodcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                androidAutoPodcastsBuilder.setTitle("Podcasts");
                MediaBrowserCompat.MediaItem androidAutoPodcasts = new MediaBrowserCompat.MediaItem(androidAutoPodcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(androidAutoPodcasts);
            }

            // Realm is closed once the items are built, because they hold strings and bitmaps
            // rather than Realm objects.
            androidAutoRealm.close();
            result.sendResult(mediaItems);
        }
        else if(parentId.equals(PODCASTS_MEDIA_ID)) {
            //Generate the playlist menu item cards needed
            PodcastService.generateAndroidAutoPlaylistItems(result, androidAutoRealm, possibleAndroidAutoPlaylists, mediaItems, this);
        }
        else {
            //Generate the actual podcast items for the selected playlist
            PodcastService.generateAndroidAutoPodcastItems(result, androidAutoRealm, parentId, mediaItems, this);
        }
    }

    //CALLBACKS - These are called when interacting with the Android Auto Listener
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            // This resumes whichever player is current, podcast or stream.
            resumeAndroidAuto();
            // Analytics runs only in car UI mode, and it is always logged as a streaming event,
            // even when a podcast resumes.
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            // A stop behaves like a pause and is also logged as "pause".
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            // mediaId is LISTEN_LIVE_MEDIA_ID or a podcastId taken from the browse items.
            playAndroidAuto(mediaId);
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The search query is not read; a search simply resumes the current player.
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(final String action, final Bundle extras) {
            super.onCustomAction(action, extras);
            // Only the two jump actions are handled; any other custom action does nothing after
            // the super call.
            if(action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                //Send to podcast service
                Intent jumpIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_BACKWARD");
                // Jumps always go to PodcastService, whatever the current player is.
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            }
            else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                //Send to podcast service
                Intent jumpIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // This returns true only for the four handled key codes on key down. Everything else
            // returns false without calling the superclass handling.
            if(mSession == null || !Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                return false;
            }

            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_DOWN acts, so one press-and-release pair toggles once rather than twice.
            if(keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return false;

            switch(keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // The toggle stops whichever player is playing (the stream's isPlaying or
                    // isPodcastPlaying); stopAndroidAuto and resumeAndroidAuto then pick the service
                    // from the current player. These presses are tracked as lock screen events.
                    if (BrandedApplication.getContext().isPlaying() || BrandedApplication.getContext().isPodcastPlaying()) {
                        stopAndroidAuto();
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                    }
                    else {
                        resumeAndroidAuto();
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                    }

                    return true;
                // Unlike the toggle, the explicit pause, play and stop keys log no analytics.
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    stopAndroidAuto();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    resumeAndroidAuto();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    stopAndroidAuto();
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * For example, "listenLiveMediaId" sends PLAY to StreamService. Any other id is looked up in
     * Realm as a podcastId, its URL is stored on the application, and PLAY_REMOTE goes to
     * PodcastService if a selected podcast then exists.
     */
    private void playAndroidAuto(String mediaId) {
        if(mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            //Send to stream service
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        }
        else {
            //The podcast id passes into `mediaId`
            //Set this podcast to the selected podcast and then tell PodcastService to play remote
            Realm androidAutoRealm = Realm.getDefaultInstance();
            // findFirst returns null for an unknown id, and in that case nothing is played.
            Podcast selectedPodcast = androidAutoRealm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (selectedPodcast != null) {
                BrandedApplication.getContext().setSelectedPodcastURL(selectedPodcast.getPodcastURL());
                //Check if podcast is actually set, play it if they are
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent playIntent = new Intent(this, PodcastService.class);
                    playIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, playIntent);
                }
            }
            // Realm is closed whether or not the podcast was found.
            androidAutoRealm.close();
        }
    }

    /**
     * Any current player other than PODCASTS resumes the stream.
     */
    private void resumeAndroidAuto() {
        //Determine if we're resuming the Podcast or Live Stream
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            //Send to podcast service
            Intent playIntent = new Intent(this, PodcastService.class);
            playIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        }
        else {
            //Send to stream service
            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        }
    }

    /**
     * A stop is sent only when the current player is also playing. For example, with PODCASTS
     * current and isPodcastPlaying false, nothing is sent even if the stream is playing.
     */
    private void stopAndroidAuto() {
        //Determine if we're stopping the Podcast or Live Stream
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            //Send to podcast service
            Intent stopIntent = new Intent(this, PodcastService.class);
            stopIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        }
        else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            //Send to stream service
            Intent stopIntent = new Intent(this, StreamService.class);
            stopIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        }
    }

    /**
     * Builds a state with position 0 and speed 1.0. Active allows only STOP, and inactive allows
     * only PLAY.
     */
    protected void toggleMediaPlaybackState(boolean active) {
        PlaybackStateCompat newState;
        if(active)
            newState = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_STOP).setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f).build();
        else
            newState = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY).setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f).build();

        // mSession is set in onCreate, so this must run after creation.
        mSession.setPlaybackState(newState);
    }
}
