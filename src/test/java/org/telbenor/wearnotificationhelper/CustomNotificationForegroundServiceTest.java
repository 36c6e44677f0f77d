/*
 * Tests CustomNotificationForegroundService, the watch-side alert, by starting it with an Intent
 * carrying the same extras DataLayerListenerService puts on it. Each test then checks vibration,
 * speech, sound playback and lifetime. start() builds that Intent and runs create and
 * onStartCommand through Robolectric. The results are read from Robolectric shadows, from
 * WatchHost, or from the service's exoPlayer field. The vibration pattern is space-separated
 * milliseconds, and notificationSound is a file name, a [speak] tag or empty.
 */
package org.telbenor.wearnotificationhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomNotificationForegroundServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * App name, title, text and extended text are fixed so the speech checks can compare exact
     * strings; only the pattern, the repeat count and the sound vary. startCommand(0, 1) passes no
     * flags and start id 1.
     */
    CustomNotificationForegroundService start(String pattern, int repeats, String sound) {
        Intent intent = new Intent(app, CustomNotificationForegroundService.class)
                .putExtra("vibrationPattern", pattern).putExtra("vibrationRepeats", repeats)
                .putExtra("appName", "Chat").putExtra("title", "Alice").putExtra("text", "Hi")
                .putExtra("extended", "more").putExtra("notificationSound", sound);
        return Robolectric.buildService(CustomNotificationForegroundService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void alertRunsInTheForegroundVibratesAndStopsAfterTwentySeconds() throws Exception {
        // An empty sound means vibration only.
        CustomNotificationForegroundService service = start("500", 2, "");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("100", notification.getChannelId());
        // Two repeats are expected to give a leading 0, then the 500 ms pattern followed by a 1000
        // ms pause, twice.
        assertArrayEquals(new long[] {0, 500, 1000, 500, 1000}, WatchHost.vibration());
        // Advancing the main looper's clock by 20 seconds fires the service's delayed stop without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void zeroRepeatsOrARestartWithoutIntentDoNotCrash() throws Exception {
        // Exceptions on other threads would not fail the test on their own, so a temporary default
        // handler collects them; the 200 ms sleep gives those threads time to run before the old
        // handler is restored.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        CustomNotificationForegroundService service = start("500", 0, "chime");
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);
        // A null Intent is what the system passes when it restarts a sticky service; the call must
        // return START_STICKY rather than throw.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2));
    }

    @Test
    public void speakTagsSpeakTheirFields() throws Exception {
        // With [speak3] the spoken string is expected to be the title and the text joined by ". ".
        start("200 100 300", 0, "[speak3]");
        // Zero repeats still vibrates the pattern once, with no pause appended.
        assertArrayEquals(new long[] {0, 200, 100, 300}, WatchHost.vibration());
        assertEquals("Alice. Hi", WatchHost.speech());
    }

    @Test
    public void speechDoneShutsDownItsOwnEngineNotALaterOne() {
        CustomNotificationForegroundService service = start("500", 1, "[speak]");
        // The second start creates a new engine; the first engine's completion callback must shut
        // down only that engine, so an old callback cannot cut off newer speech.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        service.onStartCommand(new Intent().putExtra("vibrationPattern", "500").putExtra("notificationSound", "[speak]"), 0, 2);
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(first).getUtteranceProgressListener().onDone("Alice");
        assertTrue(shadowOf(first).isShutdown());
        assertFalse(shadowOf(second).isShutdown());
    }

    @Test
    public void earbudsModeSpeaksAllFieldsWhenEarbudsAreConnected() {
        // Earbuds mode here has the preference, BLUETOOTH_CONNECT and a connected A2DP profile,
        // but the adapter starts off, so the first start creates no speech engine.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("speakNotificationWithEarbuds", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothAdapter bluetooth = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter());
        bluetooth.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        start("500", 1, "chime");
        assertNull("Bluetooth is off", ShadowTextToSpeech.getLastTextToSpeechInstance());
        bluetooth.setState(BluetoothAdapter.STATE_ON);
        start("500", 1, "chime");
        // Once Bluetooth is on, all four fields are spoken in place of the chime file.
        assertEquals("Chat. Alice. Hi. more", WatchHost.speech());
    }

    @Test
    public void soundFileFromTheFilesFolderIsPlayed() {
        CustomNotificationForegroundService service = start("500", 1, "chime");
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The sound name gets a .wav suffix and resolves inside getExternalFilesDir(null).
        assertEquals(new File(app.getExternalFilesDir(null), "chime.wav").toURI().toString(),
                service.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void soundPathOutsideTheFilesFolderIsRefused() {
        // A name that climbs out of the files folder leaves exoPlayer null, so nothing plays.
        assertNull(start("500", 1, "../../secret.wav").exoPlayer);
    }
}
