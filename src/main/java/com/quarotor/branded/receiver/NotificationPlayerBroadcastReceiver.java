/*
 * Turns the stream notification's play and stop broadcasts into commands for StreamService and
 * records each one as a lock-screen player event. Each action is mapped to the matching service
 * action, the service is started, and then analytics is logged.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

//This receiver is for the notification of Stream Service
public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null context or intent there is nothing to forward, so the broadcast is dropped.
        if (context == null || intent == null) {
            return;
        }

        // Any action other than the two player broadcasts matches neither branch and is ignored.
        if (intent.getAction().equals("com.quarotor.wtug.BROADCAST_PLAYER_STOP")) {
            //Send to stream service
            Intent stopIntent = new Intent(context, StreamService.class);
            stopIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_STOP");
            // startForegroundService is used because the broadcast can arrive while the app is in
            // the background.
            ContextCompat.startForegroundService(context, stopIntent);
            // A stop is recorded as a "pause" event with the source "lock screen".
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.wtug.BROADCAST_PLAYER_PLAY")) {
            //Send to stream service
            Intent playIntent = new Intent(context, StreamService.class);
            playIntent.setAction("com.quarotor.wtug.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
