/*
 * Runs one notification alert as a scheduled job. It reads a vibration pattern, a sound choice and
 * the notification texts from the job extras, and starts the vibration on its own thread. It then
 * either speaks the texts with TextToSpeech or plays a sound file with ExoPlayer. Returning true
 * keeps the job alive until the utterance or playback callbacks call jobFinished, while returning
 * false earlier ends it at once. Speaking pauses active music with a media key and resumes it
 * afterwards, and hasPausedMusic carries that state from onStartJob into the callbacks. The tts
 * and exoPlayer fields let onStopJob release whichever engine the job built.
 */
package org.telbenor.wearnotificationhelper;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.Vector;
import java.util.stream.LongStream;

public class JobScheduleService extends JobService implements AudioManager.OnAudioFocusChangeListener {

    TextToSpeech tts;
    int vibrationLength = 0;
    /**
     * Waveform for the vibrator: alternating off and on durations in milliseconds, where index 0
     * is the first off segment and is always 0 here.
     */
    long[]  timings;
    AudioFocusRequest audioFocusRequest;
    /**
     * Read from preferences on each job and cleared when the earbuds can't be used; while true,
     * the whole notification is read whatever the sound choice.
     */
    boolean speakNotificationWithEarbuds = false;
    ExoPlayer exoPlayer;
    /**
     * Set only when this job paused playing music, so only that job sends the play key afterwards.
     */
    boolean hasPausedMusic  = false;

    @Override
    public boolean onStartJob(JobParameters params) {
        String  pattern = params.getExtras().getString("vibrationPattern", "");
        int repetitions = params.getExtras().getInt("vibrationRepeats", 0);
        String  appName = params.getExtras().getString("appName", "");
        String  title = params.getExtras().getString("title", "");
        String  text = params.getExtras().getString("text", "");
        String  extended = params.getExtras().getString("extended", "");
        // Either the name of a sound file or one of the [speak] choices; an empty value means
        // vibration only.
        String  notificationSound = params.getExtras().getString("notificationSound");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        speakNotificationWithEarbuds = preferences.getBoolean("speakNotificationWithEarbuds", false);


        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // A pattern with spaces is a list of durations, while a plain number is one vibration
        // length that is repeated.
        if (pattern.contains(" ")//"0 5000 5000 1000 5000 5000 5000 1000 5000 5000 5000 1000"
        )
        {
            Vector patternVector = getVibrationPatternFromString(pattern);
            if (patternVector == null) {
                return false;
            }
            // One extra slot holds the leading off segment. Example: "300 200 300" gives timings
            // [0, 300, 200, 300], so the watch vibrates 300 ms, pauses 200 ms, then vibrates 300
            // ms.
            timings = new long[patternVector.size() + 1];
            timings[0] = 0;
            for (int i = 0; i < patternVector.size(); ++i) {
                // The raw Vector holds Integer objects, so the cast unboxes each one before it
                // widens to long.
                timings[i + 1] = (int) patternVector.elementAt(i);
            }
        }
        else {
            try {
                // A non-numeric single value ends the job without vibration or sound.
                vibrationLength = Integer.parseInt(pattern);
            } catch (NumberFormatException e) {
                return false;
            }
            // Each repetition takes an on slot and a one-second off slot. Example: pattern "400"
            // with 3 repeats gives [0, 400, 1000, 400, 1000, 400, 1000]; 0 repeats gives just [0].
            timings = new long[(repetitions*2) + 1];
            timings[0] = 0;
            for (int i = 0; i < repetitions; ++i) {
                timings[(i*2) + 1] = vibrationLength;
                timings[(i*2) + 2] = 1000;
            }
        }
        Thread thread = new Thread() {
            public void run() {
                // A repeat index of -1 plays the waveform once with no looping.
                // createWaveform refuses timings that are all zero, as 0 repeats give them.
                if (LongStream.of(timings).allMatch(timing -> timing == 0)) return;
                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
            }
        };
        // The thread starts before the sound is checked, so the vibration still plays when the job
        // returns false below.
        thread.start();

        // No sound was chosen, so nothing else runs and false ends the job now.
        if (notificationSound.isEmpty()) {
            return false;
        }

        if (speakNotificationWithEarbuds) {
            // Verify we can speak to earbuds
            boolean hasPermission = true;
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12, so earlier versions
            // skip the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Check for bluetooth permission
                hasPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            }

            if (hasPermission) {
                // Check if bluetooth is on && earbuds are connected
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
                // The earbuds option is turned off when Bluetooth is off or no A2DP device is
                // connected.
                if (!btAdapter.isEnabled() || btAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_CONNECTED) {
                    speakNotificationWithEarbuds = false;
                }
            } else {
                // Without the permission no earbuds can be seen, so none count as connected.
                speakNotificationWithEarbuds = false;
            }
        }


        // Speech is used for any value containing [speak or when the earbuds setting survived the
        // checks above; every other value names a sound file.
        if (notificationSound.contains("[speak") || speakNotificationWithEarbuds) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Transient focus is requested in onStart when the utterance begins and abandoned in
            // onDone.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setOnAudioFocusChangeListener(this).build();

            // Music is paused with a media key, and hasPausedMusic records this so onDone or the
            // failure branch can send the play key.
            if (audioManager.isMusicActive()) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
                audioManager.dispatchMediaKeyEvent(event);
                hasPausedMusic = true;
            }

            // The engine starts asynchronously and onInit picks the text once it is ready. With
            // earbuds the whole notification is read; otherwise the [speakN] value picks the
            // parts, e.g. [speak5] reads the app name, then the title. The title doubles as the
            // utterance id passed to the progress listener.
            tts=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if(status == TextToSpeech.SUCCESS){
                        if (speakNotificationWithEarbuds) {
                            tts.speak(appName + ". " + title + ". " + text + ". " + extended, TextToSpeech.QUEUE_ADD, null, title);
                        }
                        else {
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
                        // engine, resume the music and finish here. An engine that fails within its
                        // constructor is not in tts yet.
                        if (tts != null) tts.shutdown();
                        if (hasPausedMusic) {
                            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                            hasPausedMusic = false;
                        }
                        jobFinished(params, false);
                    }
                }
            });

            // The utterance callbacks close out the job: focus is taken when speech starts, and
            // the engine, focus and music are all released when it ends.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                // The engine that this listener is set on; a later job puts a newer one in tts.
                final TextToSpeech engine = tts;

                @Override
                public void onStart(String s) {
                    audioManager.requestAudioFocus(audioFocusRequest);
                }

                @Override
                public void onDone(String s) {
                    engine.stop();
                    engine.shutdown();
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    if (hasPausedMusic) {
                        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                        audioManager.dispatchMediaKeyEvent(event);
                        hasPausedMusic = false;
                    }
                    // False tells the scheduler not to reschedule this job.
                    jobFinished(params, false);
                }

                @Override
                public void onError(String s) {
                    Log.d("WNH_", "Text to speech error");
                    // The failed utterance is over, so it is released and finished as when done.
                    onDone(s);
                }
            });
        }
        else {
            // A name with no dot gets a .wav extension, e.g. bell becomes bell.wav, looked up in
            // the app's external files directory.
            String fileName = notificationSound;
            if (!notificationSound.contains(".")) {
                fileName += ".wav";
            }
            File file = new File(getExternalFilesDir(null), fileName);
            exoPlayer = new ExoPlayer.Builder(this).build();
            MediaItem mediaItem = MediaItem.fromUri(file.toURI().toString());
            exoPlayer.setMediaItem(mediaItem);
            // Preparation runs asynchronously, and the listener added next starts playback when
            // the state reaches READY.
            exoPlayer.prepare();
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                    // The player is released at the end of playback, on an error, or in onStopJob.
                    if (playbackState == ExoPlayer.STATE_ENDED) {
                        exoPlayer.release();
                        jobFinished(params, false);
                    }
                    if (playbackState == ExoPlayer.STATE_READY) {
                        exoPlayer.play();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // A missing or unplayable file never reaches STATE_ENDED.
                    exoPlayer.release();
                    jobFinished(params, false);
                }
            });
        }

        return true; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Runs when the scheduler stops the job before jobFinished; it releases whichever engine
        // this job set up.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        return true; // Answers the question: "Should this job be retried?"
    }

    /**
     * Focus changes are ignored, so speech and playback go on after focus is lost.
     */
    @Override
    public void onAudioFocusChange(int i) {

    }

    /**
     * Splits the string at each space and parses every piece as an int, returning null as soon as
     * any piece fails. Example: "100 50 200" yields [100, 50, 200]. A double or trailing space
     * leaves an empty piece that fails to parse, so the whole pattern is rejected and onStartJob
     * returns false.
     */
    Vector getVibrationPatternFromString(String str) {
        Vector result = new Vector();

        while (str.contains(" ")) {
            try {
                result.addElement(Integer.parseInt(str.substring(0, str.indexOf(" "))));
            }
            catch (NumberFormatException e) {
                return null;
            }
            // Drops the parsed piece and its space; the piece after the last space is parsed once
            // the loop ends.
            str = str.substring(str.indexOf(" ")+1);
        }
        try {
            result.addElement(Integer.parseInt(str));
        }
        catch (NumberFormatException e) {
            return null;
        }
        return result;
    }
}
