/*
 * Tests the job services the watch uses for a notification while it may not post notifications:
 * JobScheduleService for the full alert, JobScheduleServiceVibrate and JobScheduleServiceSounds.
 * scheduledAlert runs the real path: it delivers a notification item to DataLayerListenerService
 * with notifications disabled. It then turns the pending job's extras into JobParameters through
 * WatchHost.jobParameters. Each test starts a job with those parameters. onStartJob returning true
 * means the job stays open until speech or sound ends and the shadow reports it finished; false
 * means the job's work is done inside the call.
 */
package org.telbenor.wearnotificationhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.google.android.gms.wearable.PutDataMapRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;

import playservices.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
public class JobServicesTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** The job that the watch schedules for a notification while it may not post notifications. */
    JobParameters scheduledAlert(String vibrationSettings) throws Exception {
        // Must come before delivery, otherwise the service starts the foreground alert and no job
        // is left pending to read.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        PutDataMapRequest request = PutDataMapRequest.create("/wearnotificationhelper_notification");
        request.getDataMap().putString("vibrationSettings", vibrationSettings);
        request.getDataMap().putString("appName", "Chat");
        request.getDataMap().putString("title", "Alice");
        request.getDataMap().putString("text", "Hi");
        PlayServicesStandIn.deliver(Robolectric.setupService(DataLayerListenerService.class), request.asPutDataRequest());
        // get(0) needs at least one pending job; with none it throws IndexOutOfBoundsException.
        PersistableBundle extras = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getExtras();
        return WatchHost.jobParameters(extras);
    }

    @Test
    public void alertJobVibratesSpeaksAndFinishesWhenSpeechIsDone() throws Exception {
        JobParameters parameters = scheduledAlert("400|3|[speak5]");
        JobScheduleService job = Robolectric.setupService(JobScheduleService.class);
        // Returns true because speech is still to come, so the job stays open.
        assertTrue(job.onStartJob(parameters));
        // Three repeats of 400 ms, each followed by a 1000 ms pause, after a leading 0.
        assertArrayEquals(new long[] {0, 400, 1000, 400, 1000, 400, 1000}, WatchHost.vibration());
        // [speak5] is expected to speak the app name and the title, joined by ". ".
        assertEquals("Chat. Alice", WatchHost.speech());
        assertFalse(shadowOf(job).getIsJobFinished());
        // Only the utterance-done callback finishes the job.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onDone("Alice");
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void alertJobEndsWhenTheSpeechEngineFails() throws Exception {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // With music active, the second dispatched media key is expected to be PLAY, so playback
        // resumes after the engine fails.
        shadowOf(audioManager).setIsMusicActive(true);
        JobScheduleService job = Robolectric.setupService(JobScheduleService.class);
        assertTrue(job.onStartJob(scheduledAlert("400|1|[speak]")));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An init error must both finish the job and shut the engine down.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(job).getIsJobFinished() && shadowOf(tts).isShutdown());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, shadowOf(audioManager).getDispatchedMediaKeyEvents().get(1).getKeyCode());

        job = Robolectric.setupService(JobScheduleService.class);
        job.onStartJob(scheduledAlert("400|1|[speak]"));
        WatchHost.speech();
        // An utterance error ends the job the same way completion does.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onError("Alice");
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void alertJobPlaysTheSoundFileOrOnlyVibrates() throws Exception {
        JobScheduleService job = Robolectric.setupService(JobScheduleService.class);
        // Zero repeats with a file sound still returns true while the player runs; the file does
        // not exist, so the player fails and that ends the job.
        assertTrue(job.onStartJob(scheduledAlert("100 200 300|0|chime")));
        assertEquals(new File(app.getExternalFilesDir(null), "chime.wav").toURI().toString(),
                job.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        // Playback failure arrives asynchronously, so this alternates 20 ms real sleeps with 200
        // ms of looper time, for up to 100 rounds.
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue("no chime.wav: the player fails and the job ends", shadowOf(job).getIsJobFinished());
        // Zero repeats and no sound leave nothing to wait for, so onStartJob returns false.
        assertFalse(Robolectric.setupService(JobScheduleService.class).onStartJob(scheduledAlert("100 200 300|0|")));
    }

    @Test
    public void earbudsModeSpeaksOnlyWithPermissionAndBluetoothOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("speakNotificationWithEarbuds", true).commit();
        JobScheduleService job = Robolectric.setupService(JobScheduleService.class);
        // The first run lacks BLUETOOTH_CONNECT, and the second has it while Bluetooth stays off;
        // neither creates a speech engine, and the file player is used.
        job.onStartJob(scheduledAlert("400|1|chime"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        job.onStartJob(scheduledAlert("400|1|chime"));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNotNull(job.exoPlayer);
    }

    @Test
    public void vibrateJobVibratesThePattern() throws Exception {
        // The vibrate job does all its work inside onStartJob and returns false; one repeat gives
        // the pattern once with no pause.
        assertFalse(Robolectric.setupService(JobScheduleServiceVibrate.class).onStartJob(scheduledAlert("200 100 300|1|")));
        assertArrayEquals(new long[] {0, 200, 100, 300}, WatchHost.vibration());
        assertFalse(Robolectric.setupService(JobScheduleServiceVibrate.class).onStartJob(scheduledAlert("300|0|")));
    }

    @Test
    public void soundsJobSpeaksTheTitleAndFinishesWhenDone() throws Exception {
        JobScheduleServiceSounds job = Robolectric.setupService(JobScheduleServiceSounds.class);
        // A plain [speak] speaks only the title.
        assertTrue(job.onStartJob(scheduledAlert("300|1|[speak]")));
        assertEquals("Alice", WatchHost.speech());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onDone("Alice");
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
