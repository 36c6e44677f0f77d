/*
 * Tests MyNotificationListener, which matches posted notifications against saved rules and
 * forwards matches to the watch as data items. Rules live in the Harmony preferences file
 * PREF_NAME, keyed by package name or by a pattern tested against the title. Their values use the
 * pattern|repeats|sound form that the watch parses. connect starts the listener and calls
 * onListenerConnected, post builds a StatusBarNotification, and item reads a sent request back as
 * a DataMap. Put requests collect in PlayServicesStandIn.host().putRequests, so sent lists what
 * reached the watch, in order.
 */
package org.telbenor.wearnotificationhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.frybits.harmony.Harmony;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import playservices.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationListenerTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cleared before each test so rules saved in one test cannot match notifications in the next.
     */
    final SharedPreferences rules = Harmony.getSharedPreferences(app, "PREF_NAME");
    /**
     * The host's own list, so items added during a post can be read afterwards without fetching it
     * again.
     */
    final List<PutDataRequest> sent = PlayServicesStandIn.host().putRequests;
    MyNotificationListener listener;

    @Before
    public void clearRules() {
        rules.edit().clear().commit();
    }

    MyNotificationListener connect() {
        listener = Robolectric.setupService(MyNotificationListener.class);
        listener.onListenerConnected();
        return listener;
    }

    void post(String packageName, int id, String title, String text, long postTime, Notification.Builder builder) {
        Notification notification = builder.setContentTitle(title).setContentText(text).build();
        // Tests pick postTime values explicitly to steer the listener's repeat and deferral rules.
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, id, null, 0, 0, notification, Process.myUserHandle(), null, postTime));
    }

    void post(String packageName, int id, String title, String text, long postTime) {
        post(packageName, id, title, text, postTime, new Notification.Builder(app, "messages"));
    }

    static DataMap item(PutDataRequest request) {
        // Fails the test if the request went to any path other than the notification one.
        assertEquals("/wearnotificationhelper_notification", request.getUri().getPath());
        return DataMap.fromByteArray(request.getData());
    }

    @Test
    public void notificationReachesTheWatchAsAnAlert() throws Exception {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.chat";
        info.nonLocalizedLabel = "Chat";
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.chat";
        packageInfo.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        // isPhoneWakeupEnabled makes the listener hold a wake lock while forwarding.
        rules.edit().putString("com.chat", "500|2|chime").putBoolean("isPhoneWakeupEnabled", true).commit();
        connect();
        // With BigTextStyle the extended field is the big text after the content text: "Hi, see
        // you at 8" minus the leading "Hi" leaves ", see you at 8".
        post("com.chat", 1, "Alice", "Hi", 1000, new Notification.Builder(app, "messages").setStyle(new Notification.BigTextStyle().bigText("Hi, see you at 8")));
        DataMap item = item(sent.get(0));
        assertEquals("500|2|chime", item.getString("vibrationSettings"));
        assertEquals("Chat", item.getString("appName"));
        assertEquals(", see you at 8", item.getString("extended"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Feeds the very request the listener sent into the watch's listener service, from phone
        // notification through to the started alert.
        PlayServicesStandIn.deliver(Robolectric.setupService(DataLayerListenerService.class), sent.get(0));
        Intent alert = shadowOf(app).getNextStartedService();
        assertEquals("Alice", alert.getStringExtra("title"));
        assertEquals("chime", alert.getStringExtra("notificationSound"));
    }

    @Test
    public void settingsPickTheAlertOrDropTheNotification() {
        rules.edit().putString("com.chat", "500|2|chime").putString("(?i)boss.*", "100|1|[speak]").commit();
        connect();
        // An unmatched package is ignored, and a matched package with empty title and text is
        // dropped too, so nothing is sent.
        post("com.other", 1, "Carol", "Hi", 1000);
        post("com.chat", 2, "", "", 10000);
        assertTrue(sent.isEmpty());
        // For the title "Boss Bob" the title pattern's settings are sent rather than the package
        // rule for com.chat.
        post("com.chat", 3, "Boss Bob", "Call me", 20000);
        assertEquals("100|1|[speak]", item(sent.get(0)).getString("vibrationSettings"));
    }

    @Test
    public void messengersMatchTheSenderAfterTheGroupName() {
        rules.edit().putString("alice", "100|1|").commit();
        connect();
        // A plain notification titled "Family: Alice" does not match the "alice" rule; the group
        // conversation below, where the sender follows the group name, does.
        post("com.whatsapp", 1, "Family: Alice", "Hi", 1000);
        assertTrue(sent.isEmpty());
        Bundle groupConversation = new Bundle();
        groupConversation.putBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, true);
        post("com.whatsapp", 2, "Family: Alice", "Hello", 10000, new Notification.Builder(app, "messages").addExtras(groupConversation)
                .setStyle(new Notification.InboxStyle().addLine("Hello").addLine("Dinner?")));
        post("org.telegram.messenger", 3, "Family: Alice", "Hi", 20000);
        // Two items are sent: the WhatsApp group message, whose extended text is the inbox lines
        // after the first, and the Telegram one.
        assertEquals(2, sent.size());
        assertEquals("Family: Alice", item(sent.get(0)).getString("title"));
        assertEquals(", Dinner?", item(sent.get(0)).getString("extended"));
        assertEquals("Hi", item(sent.get(1)).getString("text"));
    }

    @Test
    public void repeatsWithinFiveSecondsAreDroppedAndOthersAreDeferred() {
        rules.edit().putString("com.chat", "500|2|chime").commit();
        connect();
        post("com.chat", 1, "Alice", "Hi", 1000);
        // Both posts follow within five seconds of the send at 1000 ms and are dropped without
        // scheduling any job.
        post("com.chat", 2, "Alice", "Hi", 2000);
        post("com.chat", 2, "Alice", "Hi again", 2500);
        assertEquals(1, sent.size());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        // A different title at 4000 ms is not sent yet but deferred to a
        // JobScheduleServiceDataLayer job; the expected delay works out to 6000 − 4000 + 5000 =
        // 7000 ms.
        post("com.chat", 3, "Bob", "Lunch?", 4000);
        assertEquals(1, sent.size());
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(JobScheduleServiceDataLayer.class.getName(), job.getService().getClassName());
        assertEquals(6000 - 4000 + 5000, job.getMinLatencyMillis());

        // Running that job sends the deferred item with the package's settings and returns false,
        // so it finishes at once.
        assertFalse(Robolectric.setupService(JobScheduleServiceDataLayer.class).onStartJob(WatchHost.jobParameters(job.getExtras())));
        assertEquals("Bob", item(sent.get(1)).getString("title"));
        assertEquals("500|2|chime", item(sent.get(1)).getString("vibrationSettings"));
    }

    @Test
    public void savedTitleRuleTakesEffectAfterTheSettingsChangedBroadcast() {
        connect();
        // A title rule saved while connected does not take effect until ACTION_SETTINGS_CHANGED is
        // broadcast and the looper runs the receiver.
        rules.edit().putString("urgent.*", "100|1|").commit();
        post("com.mail", 1, "Urgent: server down", "now", 1000);
        assertTrue(sent.isEmpty());
        app.sendBroadcast(new Intent("ACTION_SETTINGS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        post("com.mail", 2, "Urgent: server down", "now", 10000);
        assertEquals(1, sent.size());

        // Disconnecting must unregister that receiver.
        listener.onListenerDisconnected();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
