/*
 * Plays through the main screen and checks each effect: intents sent to MinitarService, the
 * MusicEngine log, the play button's text and the dialogs shown. Service intents are read from a
 * queue with nextService, and the service is driven by hand with those intents. Time limits are
 * checked by idling the main looper for set spans.
 */
package com.evderio.minitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;

import com.afollestad.materialdialogs.DialogAction;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.evderio.minitar.main.PlaybackController;
import com.evderio.minitar.service.MinitarService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.List;

/** Selecting a chord, play and stop through the service and the engine, and the 60-second limit. */
public class PlaybackTest extends AppTest {

    /**
     * Removes and returns the next queued service intent, or null when none is queued.
     */
    private static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Throws if the engine has logged nothing.
     */
    private static String lastEngineCall() {
        List<String> calls = logs("MusicEngine");
        return calls.get(calls.size() - 1);
    }

    @Test
    public void tappingChordSelectsAndLogsIt() {
        MainActivity activity = startMain();
        chord(activity, 3).performClick();

        assertTrue(chord(activity, 3).isSelected());
        List<String> events = logs("FirebaseAnalytics");
        // The bundle's keys may print in either order, so the pattern accepts both; chord 3 is A#.
        assertTrue(events.get(events.size() - 1).matches("select_content .*(item_id=A#.*content_type=selected-chord|content_type=selected-chord.*item_id=A#).*"));
    }

    @Test
    public void playWithoutChordAsksForOne() {
        MainActivity activity = startMain();
        // Drains any service started during startup, so the null below reflects only the click.
        nextService();
        activity.findViewById(R.id.playButton).performClick();

        assertEquals("Please select any chord below and then press the play button to start playing.", dialog().getContentView().getText().toString());
        assertNull(nextService());
        assertEquals("Play", text(activity, R.id.playButton));
    }

    @Test
    public void playAndStopDriveServiceEngineAndButton() {
        MainActivity activity = startMain();
        chord(activity, 2).performClick();
        activity.findViewById(R.id.playButton).performClick();

        Intent play = nextService();
        assertEquals("play", play.getStringExtra("type"));
        // Chord buttons are numbered from 1 and the index from 0, so chord 2 plays index 1.
        assertEquals(1, play.getIntExtra("index", -1));
        assertEquals("Stop", text(activity, R.id.playButton));
        // startId 1 goes with the play intent; the stop intent below uses 2.
        ServiceController<MinitarService> service = Robolectric.buildService(MinitarService.class, play).create().startCommand(0, 1);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        NotificationManager notifications = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1);
        // Notification id 1 serves both as the foreground id and for the lookup in
        // NotificationManager.
        assertEquals("guitarPlaying", notification.getChannelId());
        assertEquals("Passengers", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("onPlayPause play=1 index=1", lastEngineCall());

        // while playing, another chord switches the engine; the selected one does nothing
        chord(activity, 5).performClick();
        assertEquals("setIndex index=4", lastEngineCall());
        // A snapshot of the log size shows that re-tapping the playing chord adds no engine calls.
        int calls = logs("MusicEngine").size();
        chord(activity, 5).performClick();
        assertEquals(calls, logs("MusicEngine").size());

        activity.findViewById(R.id.playButton).performClick();
        Intent stop = nextService();
        assertEquals("stop", stop.getStringExtra("type"));
        service.withIntent(stop).startCommand(0, 2);
        // Stop passes index -1, and the seek back to 0 comes after it as the last engine call.
        assertTrue(logs("MusicEngine").contains("onPlayPause play=0 index=-1"));
        assertEquals("setSeekTo position=0.000", lastEngineCall());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
        assertEquals("Play", text(activity, R.id.playButton));
    }

    @Test
    public void unpaidPlaybackStopsAfterSixtySecondsAndOffersStore() {
        MainActivity activity = startMain();
        chord(activity, 1).performClick();
        activity.findViewById(R.id.playButton).performClick();
        // At 59 seconds playback is still on; one more second reaches the 60-second limit.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals("Stop", text(activity, R.id.playButton));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Play", text(activity, R.id.playButton));
        assertTrue(dialog().getContentView().getText().toString().startsWith("Playback is limited to 60 seconds."));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog's positive button opens StoreActivity, read from the next started activity.
        assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumPlaybackHasNoTimeout() {
        // A purchase of the item_id SKU in state 1 lifts the limit, so five minutes later playback
        // is still running.
        BillingClient.purchases.add(new Purchase(RuntimeEnvironment.getApplication().getString(R.string.item_id), 1, "token"));
        MainActivity activity = startMain();
        chord(activity, 1).performClick();
        activity.findViewById(R.id.playButton).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);

        assertEquals("Stop", text(activity, R.id.playButton));
    }

    @Test
    public void losingFocusStopsAndBackReleasesOnce() {
        ActivityController<MainActivity> controller = start(MainActivity.class);
        MainActivity activity = controller.get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        chord(activity, 1).performClick();
        activity.findViewById(R.id.playButton).performClick();
        // The focus listener registered when playing receives a loss, which stops playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("Play", text(activity, R.id.playButton));

        activity.findViewById(R.id.playButton).performClick();
        activity.onBackPressed();
        assertEquals("Play", text(activity, R.id.playButton));
        assertTrue(activity.isFinishing());
        // Empties the queue of service intents, so the check after destroy sees only what teardown
        // starts.
        while (nextService() != null) {
        }
        controller.pause().stop().destroy();
        // Back has already stopped playback, so destroying the activity sends no further service
        // intent.
        assertNull(nextService());
    }

    @Test
    public void clipThatCannotOpenShowsError() {
        MainActivity activity = startMain();
        // Reports a package name that has no clip resources, so the controller cannot build its
        // player.
        Context missingClips = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.example.missing";
            }
        };
        new PlaybackController(missingClips, 0, 120, 3, activity).initialize();

        assertEquals("Error: Unable to create player!", dialog().getContentView().getText().toString());
    }
}
