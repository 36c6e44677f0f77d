/*
 * Tests DataLayerListenerService, which receives data items through Play services and turns them
 * into files, alerts, jobs or stored settings. receive and receiveSound build a PutDataMapRequest
 * and hand it to PlayServicesStandIn.deliver, which feeds it to the service instance made for the
 * test. The item's path picks the handling: _sound writes an asset to a file, and _wakeup stores
 * two preferences. _notification and _test parse vibrationSettings as pattern|repeats|sound. They
 * then either start the foreground alert or, with notifications disabled, schedule a
 * JobScheduleService job.
 */
package org.telbenor.wearnotificationhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;

import playservices.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with each test instance, so every test gets a freshly set-up service; tests use it to
     * receive items and to compute expected job ids.
     */
    final DataLayerListenerService service = Robolectric.setupService(DataLayerListenerService.class);

    /**
     * stringItems alternates key and value; an odd count reads past the end of the array and
     * throws.
     */
    void receive(String path, String... stringItems) throws Exception {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        for (int i = 0; i < stringItems.length; i += 2) {
            request.getDataMap().putString(stringItems[i], stringItems[i + 1]);
        }
        PlayServicesStandIn.deliver(service, request.asPutDataRequest());
    }

    void receiveSound(String fileName, byte[] bytes) throws Exception {
        PutDataMapRequest request = PutDataMapRequest.create("/wearnotificationhelper_sound");
        request.getDataMap().putString("fileName", fileName);
        request.getDataMap().putAsset("notificationSound", Asset.createFromBytes(bytes));
        PlayServicesStandIn.deliver(service, request.asPutDataRequest());
    }

    @Test
    public void soundAssetIsWrittenToTheFilesFolder() throws Exception {
        // 20000 bytes with a non-zero last byte make any write that stops short of the end fail
        // the comparison.
        byte[] sound = new byte[20000];
        sound[19999] = 7;
        receiveSound("chime.wav", sound);
        assertArrayEquals(sound, Files.readAllBytes(new File(app.getExternalFilesDir(null), "chime.wav").toPath()));
    }

    @Test
    public void blankOrEscapingSoundNamesAreRefused() throws Exception {
        // Neither the empty name nor the one starting with ../ may create a file: the folder stays
        // empty and nothing appears in its parent.
        receiveSound("", new byte[] {1});
        receiveSound("../escape.wav", new byte[] {1});
        assertEquals(0, app.getExternalFilesDir(null).list().length);
        assertFalse(new File(app.getExternalFilesDir(null).getParentFile(), "escape.wav").exists());
    }

    @Test
    public void notificationStartsTheForegroundServiceWithTheParsedSettings() throws Exception {
        // "200 100 300|2|chime" splits on '|' into pattern "200 100 300", 2 repeats and sound
        // "chime", each expected as its own extra on the started service.
        receive("/wearnotificationhelper_notification", "vibrationSettings", "200 100 300|2|chime",
                "appName", "Chat", "title", "Alice", "text", "Hi", "extended", "more");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CustomNotificationForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("200 100 300", started.getStringExtra("vibrationPattern"));
        assertEquals(2, started.getIntExtra("vibrationRepeats", 0));
        assertEquals("chime", started.getStringExtra("notificationSound"));
        assertEquals("Alice", started.getStringExtra("title"));
        // Starting the alert comes with a held wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void doNotDisturbOrBadSettingsDropTheNotification() throws Exception {
        // A non-numeric duration, an empty settings string, and a notification arriving while
        // zen_mode is 1 are all dropped: no service starts and no wake lock is taken.
        receive("/wearnotificationhelper_notification", "vibrationSettings", "200 x|1|chime");
        receive("/wearnotificationhelper_notification", "vibrationSettings", "");
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        receive("/wearnotificationhelper_notification", "vibrationSettings", "200|1|chime");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void withoutNotificationPermissionTheAlertIsAJob() throws Exception {
        // With notifications disabled the item becomes a job instead of a started service; with
        // isWatchWakeupEnabled false no wake lock is taken either.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isWatchWakeupEnabled", false).commit();
        receive("/wearnotificationhelper_notification", "vibrationSettings", "500|3|[speak]", "appName", "Chat", "title", "Bob");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        // The job id comes from generateUniqueId over the app name; the job waits at least 1500
        // ms, retries with linear 10000 ms backoff, and carries the same parsed fields as the
        // service Intent.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(service.generateUniqueId("Chat"), job.getId());
        assertEquals(JobScheduleService.class.getName(), job.getService().getClassName());
        assertEquals(1500, job.getMinLatencyMillis());
        assertEquals(10000, job.getInitialBackoffMillis());
        assertEquals(JobInfo.BACKOFF_POLICY_LINEAR, job.getBackoffPolicy());
        assertEquals("500", job.getExtras().getString("vibrationPattern"));
        assertEquals(3, job.getExtras().getInt("vibrationRepeats"));
        assertEquals("[speak]", job.getExtras().getString("notificationSound"));
        assertEquals("Bob", job.getExtras().getString("title"));
    }

    @Test
    public void testVibrationRunsOnlyForAPatternLongerThanZero() throws Exception {
        // A pattern whose durations sum to zero, such as "0 0", starts nothing.
        receive("/wearnotificationhelper_test", "vibrationSettings", "0 0|1|");
        assertNull(shadowOf(app).getNextStartedService());
        receive("/wearnotificationhelper_test", "vibrationSettings", "300|2|chime");
        Intent started = shadowOf(app).getNextStartedService();
        // The sound is expected empty here even though "chime" was sent.
        assertEquals("300", started.getStringExtra("vibrationPattern"));
        assertEquals("", started.getStringExtra("notificationSound"));
    }

    @Test
    public void testVibrationWithoutNotificationPermissionIsAnExpeditedJob() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        receive("/wearnotificationhelper_test", "vibrationSettings", "300|2|chime");
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // A test vibration uses the id for the name "Wear Notification Helper" and is expedited,
        // unlike the notification job.
        assertEquals(service.generateUniqueId("Wear Notification Helper"), job.getId());
        assertTrue(job.isExpedited());
        assertEquals("", job.getExtras().getString("notificationSound"));
    }

    @Test
    public void wakeupSettingsAreStored() throws Exception {
        // Wakeup items carry booleans rather than strings, so the request is built here directly;
        // both values land in the default shared preferences.
        PutDataMapRequest request = PutDataMapRequest.create("/wearnotificationhelper_wakeup");
        request.getDataMap().putBoolean("isWatchWakeupEnabled", false);
        request.getDataMap().putBoolean("speakNotificationWithEarbuds", true);
        PlayServicesStandIn.deliver(service, request.asPutDataRequest());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isWatchWakeupEnabled", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("speakNotificationWithEarbuds", false));
    }
}
