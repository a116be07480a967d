/*
 * These Robolectric tests cover the Stop button of both notification receivers. Each test
 * broadcasts the stop action to one receiver and drains the main looper. It then checks which
 * service intent was started with which action, and which analytics events were logged. The
 * podcast receiver is shown to start nothing and log nothing until a podcast is selected.
 */
package com.quarotor.branded.receiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.service.AndroidAutoServiceTest;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void streamStopButtonStopsStreamServiceAndTracksAPause() {
        broadcastStop(NotificationPlayerBroadcastReceiver.class);

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(StreamService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.quarotor.wtug.ACTION_PLAYER_STOP", started.getAction());
        assertEquals(List.of("streaming_player action=pause source=lock screen"), trackedEvents());
    }

    @Test
    public void podcastStopButtonStopsPodcastServiceOnlyWhileAPodcastIsSelected() {
        broadcastStop(NotificationPodcastPlayerBroadcastReceiver.class);
        // No podcast is selected yet, since each test starts with a fresh application and an empty
        // store.
        assertNull(shadowOf(application).getNextStartedService());
        assertEquals(List.of(), trackedEvents());

        // Storing p1 and selecting its URL makes getSelectedPodcast return it, so the receiver now
        // has a podcast to stop and report.
        BrandedApplication.getContext().setSelectedPodcastURL(AndroidAutoServiceTest.storePodcast("p1", "a").getPodcastURL());
        broadcastStop(NotificationPodcastPlayerBroadcastReceiver.class);

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(PodcastService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.quarotor.wtug.ACTION_PLAYER_STOP", started.getAction());
        // Keys appear in the Bundle's own iteration order, not in the order Analytics put them.
        assertEquals(List.of("podcast action=pause podcast_title=Episode p1 podcast_id=p1 playlist=null",
                "audio_pause podcast_title=Episode p1 source=lock screen podcast_id=p1"), trackedEvents());
    }

    private void broadcastStop(Class<?> receiver) {
        application.sendBroadcast(new Intent("com.quarotor.wtug.BROADCAST_PLAYER_STOP").setClass(application, receiver));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // assertions.
        shadowOf(getMainLooper()).idle();
    }

    public static List<String> trackedEvents() {
        // Each message is an event name followed by key=value pairs, as written by
        // FirebaseAnalytics.logEvent. AndroidAutoServiceTest also uses this helper.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
