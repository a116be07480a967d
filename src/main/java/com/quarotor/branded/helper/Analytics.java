/*
 * Each call builds a Bundle of event parameters and logs it through FirebaseAnalytics. Streaming
 * events go under the name "streaming_player" and podcast events under "podcast". Player events go
 * under the lower-cased name of the enum constant. Both podcast methods start from podcastParams,
 * so each event carries the podcast's id and title beside the caller's action or source.
 * podcastParams calls the podcast's getters, so every podcast passed in must be non-null.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Tracks playback through Firebase Analytics, one event per call.
 */
public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static final Analytics instance = new Analytics();

    public static Analytics getInstance(Context context) {
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    /** The playlist may be null. */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String playlist, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        // A null playlist is still put, so the event has a playlist key with a null value, which
        // the tests read as playlist=null.
        params.putString("playlist", playlist);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        // AUDIO_PLAYBACK is logged as audio_playback and AUDIO_PAUSE as audio_pause. Locale.ROOT
        // keeps that lower-casing the same under any device locale.
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(Locale.ROOT), params);
    }

    private static Bundle podcastParams(Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast_title", podcast.getTitle());
        return params;
    }
}
