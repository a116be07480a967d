/*
 * Forwards the podcast notification's play and stop broadcasts to PodcastService and records each
 * one as podcast analytics. Both branches first read the selected podcast from the
 * application-wide BrandedApplication state. If no podcast is selected, the broadcast is ignored,
 * so neither the service nor analytics sees it. Each accepted broadcast starts PodcastService with
 * the matching action and then logs two events: a general podcast event and a player event tagged
 * "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

//This receiver is for the notification of Podcast Service
public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        // The action strings are the same as those the stream receiver handles; only the target
        // service differs.
        if (intent.getAction().equals("com.quarotor.wtug.BROADCAST_PLAYER_STOP")) {
            //Send to podcast service
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                // The null check above guards the service start and both analytics calls, so a
                // stop with no podcast selected sends nothing.
                Intent stopIntent = new Intent(context, PodcastService.class);
                stopIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, stopIntent);
                // The selected podcast is read again from the application for each call rather
                // than being held in a local.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                // AUDIO_PAUSE pairs with the "pause" event above, while the play branch pairs
                // AUDIO_PLAYBACK with "play".
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.wtug.BROADCAST_PLAYER_PLAY")) {
            //Send to podcast service
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent playIntent = new Intent(context, PodcastService.class);
                playIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_PLAY");
                // PLAY goes to PodcastService, which resumes the podcast already selected on the
                // application rather than one named in this intent.
                ContextCompat.startForegroundService(context, playIntent);
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
