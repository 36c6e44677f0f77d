/*
 * Handles data items synced from the phone over the Wearable data layer, choosing the action by
 * path. Sound assets are saved into the app's external files directory. Notification and test
 * items are parsed from a "pattern|repeats|sound" settings string, skipped in do-not-disturb, and
 * may wake the screen. Each is handed to CustomNotificationForegroundService when the app may post
 * notifications, or otherwise to a JobScheduler job for JobScheduleService with the same extras.
 * Wake-up and earbuds settings are stored in default shared preferences, which this service and
 * the foreground service read later.
 */
package org.telbenor.wearnotificationhelper;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataLayerListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEvents) {

        // The four path checks are exclusive, so an event runs at most one block. A continue skips
        // only the current event.
        for( DataEvent dataEvent : dataEvents ) {
            // the path tells which kind of data item this is
            Uri uri = dataEvent.getDataItem().getUri();
            // Only changed items are handled; deletions of these paths are ignored.
            if( uri.getPath().equals( "/wearnotificationhelper_sound") &&
                    dataEvent.getType() == DataEvent.TYPE_CHANGED ) {

                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());

                // An absent name defaults to "", which is rejected below.
                String fileName = dataMapItem.getDataMap().getString("fileName", "");

                // retrieve notification sound Asset and convert to file
                Asset notificationSound = dataMapItem.getDataMap().getAsset("notificationSound");

                InputStream assetInputStream = null;

                try {
                    // Tasks.await blocks until the descriptor arrives; it may not be called on the
                    // main thread, and the listener callbacks run off it. Any failure, including a
                    // missing asset, is logged and ends handling.
                    assetInputStream = Tasks.await(Wearable.getDataClient(getApplicationContext()).getFdForAsset(notificationSound)).getInputStream();
                } catch ( Exception e ) {
                    Log.d("WNH", "Error getting data from phone: " + e.toString());
                    return;
                }

                if( assetInputStream == null ) {
                    Log.d("WNH", "Requested an unknown Asset." );
                    return;
                } else
                if( fileName.equals( "" )) {
                    Log.d("WNH", "Blank filename" );
                    return;
                }

                try (InputStream inputStream = assetInputStream) {
                    // A pipe or descriptor may have only part of the asset available at a time,
                    // so the stream is read to its end.
                    ByteArrayOutputStream assetBytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8 * 1024];
                    int bytesRead;
                    // read returns -1 at end of stream, which ends the loop.
                    while((bytesRead = inputStream.read(chunk)) > 0)
                        assetBytes.write(chunk, 0, bytesRead);
                    byte[] buffer = assetBytes.toByteArray();

                    File soundDir = getExternalFilesDir(null);
                    File outputFile = new File(soundDir, fileName);
                    // Rejects names such as "../x" that would land outside the app's external
                    // files directory.
                    if( !isInsideDirectory(soundDir, outputFile) ) {
                        Log.d("WNH", "Invalid filename: " + fileName );
                        return;
                    }
                    // Overwrites any file of the same name. The foreground service later opens it
                    // by this name, adding ".wav" when the name has no dot.
                    copyByteArrayToFile(buffer, outputFile);
                } catch (IOException e) {
                    Log.d("WNH", "Error creating sound file: " + e.toString());
                    return;
                }

            }

            if( uri.getPath().equals( "/wearnotificationhelper_notification") &&
                    dataEvent.getType() == DataEvent.TYPE_CHANGED ) {

                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                String vibrationSettings = dataMapItem.getDataMap().getString("vibrationSettings", "");
                String appName = dataMapItem.getDataMap().getString("appName", "" );
                String title = dataMapItem.getDataMap().getString("title", "" );
                String text = dataMapItem.getDataMap().getString("text", "" );
                String extended = dataMapItem.getDataMap().getString("extended", "" );

                // Check if zen_mode is set to no interruptions and silently skip this item if it is
                try {
                    // A zen_mode above 0 means a do-not-disturb mode is on, so this item is
                    // skipped. A missing setting only logs, and the alert goes on.
                    if( Settings.Global.getInt(getContentResolver(), "zen_mode" ) > 0 ) {
                        continue;
                    }
                } catch ( Settings.SettingNotFoundException e ) {
                    e.printStackTrace();
                }

                if( vibrationSettings.equals( "" ))
                    return;

                // The settings string is "pattern|repeats|sound"; for example "200 100
                // 300|0|[speak]" gives pattern "200 100 300", repeats 0 and sound "[speak]".
                String vibrationPattern = vibrationSettings.substring( 0, vibrationSettings.indexOf( "|" ));

                // Here the sum serves only as a check: -1 marks a pattern with a non-integer
                // token.
                int totalPatternLength = getVibrationLengthFromPattern( vibrationPattern );

                if( totalPatternLength < 0 )
                    return;

                // The repeats are the text between the first and the last bar.
                int vibrationRepeats = Integer.parseInt( vibrationSettings.substring( vibrationSettings.indexOf( "|" ) + 1, vibrationSettings.lastIndexOf( "|" )));
                String notificationSound = vibrationSettings.substring( vibrationSettings.lastIndexOf( "|" ) + 1 );

                if( PreferenceManager.getDefaultSharedPreferences(this ).getBoolean( "isWatchWakeupEnabled", true ) ) {
                    // wake the watch
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // The lock turns the screen on and releases itself after its 2000 ms timeout.
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "org.telbenor.wearnotificationhelper:awake");
                    wl.acquire(2000);
                }

                // notifications are allowed: handle the notification in a foreground service
                if( NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    Intent serviceIntent = new Intent( this, CustomNotificationForegroundService.class );
                    serviceIntent.putExtra("vibrationPattern", vibrationPattern );
                    serviceIntent.putExtra("vibrationRepeats", vibrationRepeats );
                    serviceIntent.putExtra("appName", appName );
                    serviceIntent.putExtra( "title", title );
                    serviceIntent.putExtra( "text", text );
                    serviceIntent.putExtra( "extended", extended );
                    serviceIntent.putExtra( "notificationSound", notificationSound );

                    // The started service must call startForeground soon after start;
                    // CustomNotificationForegroundService does so first in onStartCommand.
                    startForegroundService(serviceIntent);
                } else {
                    // wearable does not have permission to post notifications
                    // schedule a job to handle the notification instead
                    ComponentName componentName = new ComponentName(getApplicationContext(), JobScheduleService.class);
                    // The ID is derived from the app name, so alerts from one app share a job ID,
                    // and scheduling again replaces that app's pending job.
                    int jobId = generateUniqueId(appName);
                    JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(jobId, componentName);

                    PersistableBundle persistableBundle = new PersistableBundle();

                    persistableBundle.putString("vibrationPattern", vibrationPattern );
                    persistableBundle.putInt("vibrationRepeats",  vibrationRepeats );
                    persistableBundle.putString("appName", appName );
                    persistableBundle.putString( "title", title );
                    persistableBundle.putString( "text", text );
                    persistableBundle.putString( "extended", extended );
                    persistableBundle.putString( "notificationSound", notificationSound );

                    // The job waits at least 1500 ms, and retries back off linearly from 10
                    // seconds.
                    jobInfoBuilder
                            .setExtras(persistableBundle)
                            .setMinimumLatency(1500)
                            .setBackoffCriteria(10000L, JobInfo.BACKOFF_POLICY_LINEAR)
                    ;

                    JobScheduler jobScheduler = getApplicationContext().getSystemService(JobScheduler.class);
                    jobScheduler.schedule(jobInfoBuilder.build());
                }
            }

            if( uri.getPath().equals( "/wearnotificationhelper_test") &&
                    dataEvent.getType() == DataEvent.TYPE_CHANGED ) {

                // vibrate the watch for test notifications

                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                String vibrationSettings = dataMapItem.getDataMap().getString("vibrationSettings", "");

                // if user has no interruptions mode on do not vibrate the watch
                try {
                    if( Settings.Global.getInt(getContentResolver(), "zen_mode" ) > 0 ) {
                        continue;
                    }
                } catch ( Settings.SettingNotFoundException e ) {
                    e.printStackTrace();
                }

                if( vibrationSettings.equals( "" ))
                    return;

                String vibrationPattern = vibrationSettings.substring( 0, vibrationSettings.indexOf( "|" ));

                int totalPatternLength = getVibrationLengthFromPattern( vibrationPattern );

                if( totalPatternLength < 0 )
                    return;

                int vibrationRepeats = Integer.parseInt( vibrationSettings.substring( vibrationSettings.indexOf( "|" ) + 1, vibrationSettings.lastIndexOf( "|" )));

                // A pattern summing to 0 has nothing to vibrate, so the test item does nothing.
                if( totalPatternLength > 0 ) {
                    if( PreferenceManager.getDefaultSharedPreferences(this ).getBoolean( "isWatchWakeupEnabled", true ) ) {
                        // wake the watch
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "org.telbenor.wearnotificationhelper:awake");
                        wl.acquire( 500 );
                    }

                    // use the foreground service when we are allowed to post notifications,
                    // otherwise schedule a job
                    if( NotificationManagerCompat.from(this ).areNotificationsEnabled() ) {
                        Intent serviceIntent = new Intent(this, CustomNotificationForegroundService.class);
                        serviceIntent.putExtra("vibrationPattern", vibrationPattern);
                        serviceIntent.putExtra("vibrationRepeats", vibrationRepeats);
                        serviceIntent.putExtra("appName", "");
                        serviceIntent.putExtra("title", "");
                        serviceIntent.putExtra("text", "");
                        serviceIntent.putExtra("extended", "");
                        // An empty sound makes the foreground service vibrate only.
                        serviceIntent.putExtra("notificationSound", "");

                        startForegroundService(serviceIntent);
                    } else {
                        // schedule a job to handle the test notification
                        ComponentName componentName = new ComponentName(getApplicationContext(), JobScheduleService.class);
                        // A fixed string gives every test job the same ID, so a new test replaces
                        // a pending one.
                        int jobId = generateUniqueId( "Wear Notification Helper" );
                        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder( jobId, componentName );

                        PersistableBundle persistableBundle = new PersistableBundle();

                        persistableBundle.putString("vibrationPattern", vibrationPattern );
                        persistableBundle.putInt("vibrationRepeats",  vibrationRepeats );
                        persistableBundle.putString("appName", "" );
                        persistableBundle.putString( "title", "" );
                        persistableBundle.putString( "text", "" );
                        persistableBundle.putString( "extended", "" );
                        persistableBundle.putString( "notificationSound", "" );

                        jobInfoBuilder
                            .setExtras(persistableBundle)
                            ;

                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                            // From API 31 the test job is marked expedited so it runs soon.
                            jobInfoBuilder.setExpedited( true );
                        }

                        JobScheduler jobScheduler = getApplicationContext().getSystemService( JobScheduler.class );
                        jobScheduler.schedule( jobInfoBuilder.build() );

                    }
                }
            }

            if( uri.getPath().equals( "/wearnotificationhelper_wakeup") &&
                    dataEvent.getType() == DataEvent.TYPE_CHANGED ) {

                // store the wake-up and earbuds settings sent from the phone

                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                // The defaults match those used where the preferences are read, true for wake-up
                // and false for earbuds.
                boolean isWatchWakeupEnabled = dataMapItem.getDataMap().getBoolean( "isWatchWakeupEnabled", true );
                boolean speakNotificationWithEarbuds = dataMapItem.getDataMap().getBoolean( "speakNotificationWithEarbuds", false );

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this ).edit();
                editor.putBoolean("isWatchWakeupEnabled", isWatchWakeupEnabled );
                editor.putBoolean("speakNotificationWithEarbuds", speakNotificationWithEarbuds );
                // commit writes synchronously, so the values are stored before the next event is
                // handled.
                editor.commit();
            }
        }
    }

    /**
     * Sums the space-separated numbers, pauses included; for example "200 100 300" gives 600. Any
     * non-integer token gives -1, and so does the empty token from a double space.
     */
    int getVibrationLengthFromPattern(String vibrationPattern ) {
        int totalPatternLength = 0;

        while( vibrationPattern.contains(" ")) {
            try {
                int stringNumberConverted = Integer.parseInt( vibrationPattern.substring(0, vibrationPattern.indexOf( " " )));
                totalPatternLength += stringNumberConverted;
                vibrationPattern = vibrationPattern.substring(vibrationPattern.indexOf(" ") + 1, vibrationPattern.length());
            } catch (NumberFormatException n) {
                return -1;
            }
        }

        try {
            totalPatternLength += Integer.parseInt(vibrationPattern);
        }
        catch (NumberFormatException n)
        {
            return -1;
        }

        return totalPatternLength;
    }

    /**
     * Copies the bytes through an 8 KiB buffer. Returns true on success, or logs the IOException
     * and returns false.
     */
    boolean copyByteArrayToFile(byte[] byteArray, File fileToWriteTo)
    {
        InputStream inputStream = new ByteArrayInputStream(byteArray);

        try (OutputStream outputStream = new FileOutputStream(fileToWriteTo)) {

            byte[] buffer = new byte[8 * 1024];
            int bytesRead = 0;

            while((bytesRead = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, bytesRead);

            inputStream.close();
        }
        catch (IOException e)
        {
            Log.d("WNH", "Error creating file: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Same canonical-path check as in the foreground service: the path must lie strictly below the
     * base, with the separator added so sibling names that share a prefix fail.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Hashes the string's default-charset bytes with SHA-256, keeps the low 32 bits of the
     * unsigned value, and takes the absolute value. Equal names always map to equal job IDs, and 0
     * is returned if SHA-256 is unavailable.
     */
    int generateUniqueId(String inputString ) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] array = md.digest(inputString.getBytes());
            BigInteger bigInt = new BigInteger(1, array);
            return Math.abs(bigInt.intValue());

        } catch (NoSuchAlgorithmException e) {
            Log.d("WNH_", "No such algorithm");
            return 0;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
