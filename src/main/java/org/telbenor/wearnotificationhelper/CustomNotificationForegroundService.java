/*
 * Plays one watch alert per start as a short foreground service. It turns the intent extras into a
 * vibration waveform and vibrates on a separate thread. It then either speaks parts of the
 * notification with text-to-speech or plays a sound file from the app's external files directory,
 * and callbacks release the engine or player once it finishes. The fields timings, tts, exoPlayer
 * and hasPausedMusic are shared between a start and its callbacks, so a later start overwrites
 * them. A delayed stop ends the service 20 seconds after the latest start.
 */
package org.telbenor.wearnotificationhelper;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.stream.LongStream;

public class CustomNotificationForegroundService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * The same ID is used to create the channel in onCreate and to build the foreground
     * notification, so the two must match.
     */
    String CHANNEL_ID = "100";
    int vibrationLength = 0;
    /**
     * Waveform for createWaveform: index 0 is a 0 ms initial delay, then alternating vibrate and
     * pause durations in milliseconds.
     */
    long[] timings;
    TextToSpeech tts;
    AudioFocusRequest audioFocusRequest;
    boolean speakNotificationWithEarbuds = false;
    ExoPlayer exoPlayer;
    /**
     * Set when this service sent a pause key to playing music, so that the end of speech, or a
     * failed engine start, sends play again and clears it.
     */
    boolean hasPausedMusic = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before onStartCommand posts the foreground notification on
        // CHANNEL_ID.
        createNotificationChannel();
    }

    /**
     * Runs briefly in the foreground to vibrate the watch and play or speak the notification,
     * then stops itself after 20 seconds.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("WNH foreground service")
                .setContentText("This notification will only display briefly.")
                .setSmallIcon(R.drawable.wearnotificationhelper_48x48_new)
                .build();

        // From API 34 the type combines short-service and connected-device; lower levels pass
        // connected-device alone.
        int foregroundServiceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground start carries the service type chosen above.
            ServiceCompat.startForeground(this, 999, notification, foregroundServiceType);
        } else {
            // Below API 29 no service type is passed.
            startForeground(999, notification);
        }

        // A restart of this sticky service after the system killed it brings no intent.
        if( intent != null ) {
            processCustomNotification(intent);
        }

        // cancel foreground notification and service after 20 seconds
        Handler handler = new Handler(Looper.getMainLooper());
        // Each start schedules its own stop on the main thread, carrying that start's startId.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the latest start's stop takes effect, so a later alert keeps the foreground
                // for its own 20 seconds.
                if( stopSelfResult(startId) ) {
                    stopForeground(true);
                }
            }
        }, 20000);

        // A sticky restart comes with a null intent, which the check above skips.
        return START_STICKY;
    }

    /**
     * Reads the alert extras, builds timings, starts the vibration, and then picks speech or a
     * sound file. A pattern that does not parse returns before anything vibrates or sounds.
     */
    void processCustomNotification(Intent intent) {

        String vibrationPattern = intent.getStringExtra("vibrationPattern");
        int vibrationRepeats = intent.getIntExtra("vibrationRepeats", 0);
        String appName = intent.getStringExtra("appName");
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String extended = intent.getStringExtra("extended");
        String notificationSound = intent.getStringExtra("notificationSound");

        // Written by DataLayerListenerService from the phone's settings item; it is forced to
        // false below when no earbuds are connected.
        speakNotificationWithEarbuds = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("speakNotificationWithEarbuds", false);

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // A space-separated pattern is used as given, and vibrationRepeats is ignored. For example
        // "200 100 300" gives {0, 200, 100, 300}: vibrate 200 ms, pause 100 ms, vibrate 300 ms.
        if(vibrationPattern.contains(" ")) {
            Vector vibrationPatternVector = getVibrationPatternFromString(vibrationPattern);
            // Null means some token was not an integer, so the alert is dropped entirely.
            if( vibrationPatternVector == null )
                return;

            timings = new long[vibrationPatternVector.size() + 1];
            timings[0] = 0;

            for( int i=0; i<vibrationPatternVector.size(); i++ ) {
                // elementAt returns Object, and the cast unboxes the Integer that
                // getVibrationPatternFromString stored.
                timings[i + 1] = (int) vibrationPatternVector.elementAt(i);
            }
        } else {
            try {
                vibrationLength = Integer.parseInt(vibrationPattern);
            } catch (NumberFormatException n) {
                return;
            }

            // A single number is repeated vibrationRepeats times, with a 1000 ms pause after each.
            // For example "300" with 2 repeats gives {0, 300, 1000, 300, 1000}; 0 repeats gives
            // just {0}.
            timings = new long[vibrationRepeats*2 + 1];
            timings[0] = 0;

            for( int i=0; i<vibrationRepeats; i++ ) {
                timings[i*2 + 1] = vibrationLength;
                timings[i*2 + 2] = 1000;
            }
        }

        // always vibrate on the watch, not always play sound
        new Thread() {
            public void run() {
                // createWaveform refuses timings that are all zero, as 0 repeats give them.
                if( LongStream.of(timings).allMatch(timing -> timing == 0) ) return;
                // Repeat index -1 plays the waveform once, and the alarm usage attributes are
                // passed with it.
                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
            }
        }.start();

        // An empty sound means vibration only, which is what test alerts send.
        if(notificationSound.isEmpty()) {
            return;
        }

        // check if speaking the notification over earbuds is enabled

        // query the current state of the Bluetooth headphones
        // if they are not currently connected we will set speakNotificationWithEarbuds to false
        if( speakNotificationWithEarbuds ) {
            // speakNotificationWithEarbuds was enabled in the settings
            // does this device have earbuds connected?
            // if it doesn't, just play a notification instead

            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ActivityCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT ) ==
                    PackageManager.PERMISSION_GRANTED ) {

                // The connection is checked only below API 31 or with BLUETOOTH_CONNECT granted.
                // Bluetooth off counts as no earbuds connected.
                BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                // A connected A2DP profile is taken as the sign that earbuds are present.
                if( !bluetoothAdapter.isEnabled() || bluetoothAdapter.getProfileConnectionState( BluetoothProfile.A2DP ) != BluetoothProfile.STATE_CONNECTED ) {
                    // no earbuds connected
                    speakNotificationWithEarbuds = false;
                }
            } else {
                // Without the permission no earbuds can be seen, so none count as connected.
                speakNotificationWithEarbuds = false;
            }
        }

        // Speech is used when the sound tag starts with "[speak" or when earbuds are connected. In
        // onInit the earbuds case wins and reads the full text.
        if(notificationSound.contains("[speak") || speakNotificationWithEarbuds) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Transient focus is requested only when an utterance starts and is abandoned in
            // onDone, so other audio yields only while speaking.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setOnAudioFocusChangeListener(this).build();

            if(audioManager.isMusicActive()) {
                // Only a key-down event is dispatched to pause the active player.
                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                hasPausedMusic = true;
            }

            // Engine start-up is asynchronous, and onInit runs later and speaks through the tts
            // field.
            tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if(status == TextToSpeech.SUCCESS) {
                        if( speakNotificationWithEarbuds ) {
                            // Reads everything joined by ". ", for example "App. Title. Text.
                            // Extended", with the title as utterance ID.
                            tts.speak(appName + ". " + title + ". " + text + ". " + extended, TextToSpeech.QUEUE_ADD, null, title);
                        } else {
                            // The tags map to what is spoken: [speak] title, [speak2] text,
                            // [speak3] title and text, [speak4] app, [speak5] app and title,
                            // [speak6] app, title and text, [speak7] all four. A tag matching none
                            // speaks nothing.
                            if (notificationSound.equals("[speak]")) {
                                tts.speak(title, TextToSpeech.QUEUE_ADD, null, title);
                            } else if (notificationSound.equals("[speak2]")) {
                                tts.speak(text, TextToSpeech.QUEUE_ADD, null, title);
                            } else if (notificationSound.equals("[speak3]")) {
                                tts.speak(title + ". " + text, TextToSpeech.QUEUE_ADD, null, title);
                            } else if (notificationSound.equals("[speak4]")) {
                                tts.speak(appName, TextToSpeech.QUEUE_ADD, null, title);
                            } else if (notificationSound.equals("[speak5]")) {
                                tts.speak(appName + ". " + title, TextToSpeech.QUEUE_ADD, null, title);
                            } else if (notificationSound.equals("[speak6]")) {
                                tts.speak(appName + ". " + title + ". " + text, TextToSpeech.QUEUE_ADD, null, title);
                            } else if (notificationSound.equals("[speak7]")) {
                                tts.speak(appName + ". " + title + ". " + text + ". " + extended, TextToSpeech.QUEUE_ADD, null, title);
                            }
                        }
                    }
                    else {
                        // No utterance follows a failed start, so onDone never comes: release the
                        // engine and resume the music here. An engine that fails within its
                        // constructor is not in tts yet.
                        if( tts != null ) tts.shutdown();
                        if( hasPausedMusic ) {
                            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                            hasPausedMusic = false;
                        }
                    }

                }
            });

            // The listener is attached right after construction, before onInit can queue any
            // speech.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                // The engine that this listener is set on; a later start puts a newer one in tts.
                final TextToSpeech engine = tts;

                @Override
                public void onStart(String s) {
                    audioManager.requestAudioFocus(audioFocusRequest);
                }

                @Override
                public void onDone(String s) {
                    // Uses the captured engine so that a newer engine from a later start is not
                    // shut down.
                    engine.stop();
                    engine.shutdown();
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);

                    if( hasPausedMusic ) {
                        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                        audioManager.dispatchMediaKeyEvent(event);
                        hasPausedMusic = false;
                    }
                }

                @Override
                public void onError(String s) {
                    Log.d("WNH_", "Text to speech error");
                    // The failed utterance is over, so it is released as when done.
                    onDone(s);
                }
            });
        }
        else {
            // A name without a dot gets ".wav" appended, so "ping" becomes "ping.wav" while
            // "ping.mp3" is kept.
            String soundFileName = notificationSound;
            if( !notificationSound.contains( "." ) ) {
                // no extension given, default to .wav
                soundFileName += ".wav";
            }

            File soundDir = getExternalFilesDir(null);
            File mediaPath = new File(soundDir, soundFileName);
            // Rejects names such as "../x" that resolve outside the sound directory.
            if( !isInsideDirectory(soundDir, mediaPath) ) {
                Log.d("WNH_", "Invalid sound file name");
                return;
            }
            exoPlayer = new ExoPlayer.Builder(this).build();

            MediaItem mediaItem = MediaItem.fromUri(mediaPath.toURI().toString() );
            exoPlayer.setMediaItem( mediaItem );
            // Preparation is asynchronous: the listener below starts playback at STATE_READY and
            // releases the player at STATE_ENDED or on error.
            exoPlayer.prepare();
            exoPlayer.addListener( new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                    if( playbackState == Player.STATE_ENDED ) {
                        exoPlayer.release();
                    }
                    if( playbackState == Player.STATE_READY ) {
                        exoPlayer.play();
                    }

                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    exoPlayer.release();
                }
            });
        }

    }

    /**
     * Compares canonical paths and adds a trailing separator to the base, so "/d/sounds/a.wav"
     * passes while "/d/soundsX/a.wav" and "/d/sounds" itself fail. A null base falls back to the
     * working directory, and an IOException gives false.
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
     * Splits at each single space and parses every token, so "100 200" gives [100, 200]. Any
     * non-integer token, including the empty one that a double or trailing space produces, gives
     * null.
     */
    Vector getVibrationPatternFromString(String vibrationPattern ) {
        Vector vibrationPatternVector = new Vector();

        while( vibrationPattern.contains(" ")) {
            try {
                int stringNumberConverted = Integer.parseInt( vibrationPattern.substring(0, vibrationPattern.indexOf( " " )));
                vibrationPatternVector.addElement(stringNumberConverted);
                vibrationPattern = vibrationPattern.substring(vibrationPattern.indexOf(" ") + 1, vibrationPattern.length());
            } catch (NumberFormatException n) {
                return null;
            }
        }

        try {
            int stringNumberConverted = Integer.parseInt( vibrationPattern );
            vibrationPatternVector.addElement(stringNumberConverted);
        } catch (NumberFormatException n) {
            return null;
        }

        return vibrationPatternVector;
    }

    private void createNotificationChannel() {

        // Low importance keeps the brief foreground notification silent.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Wear Logger", NotificationManager.IMPORTANCE_LOW);

        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }

    @Override
    public void onAudioFocusChange(int i) {

    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification along with the service.
        stopForeground(true);
        super.onDestroy();
    }
}
