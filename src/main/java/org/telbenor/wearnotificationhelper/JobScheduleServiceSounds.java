/*
 * Plays a notification alert inside a scheduled job. It either speaks the title through
 * text-to-speech when the sound extra is "[speak]", or plays a .wav file of that name from the
 * app's external files directory. onStartJob only starts the speech or playback, and a listener
 * later releases the engine or player and calls jobFinished without a reschedule. The tts and
 * mediaPlayer fields hold the latest engine and player, so onStopJob can stop and release them
 * when the system cancels the job.
 */
package org.telbenor.wearnotificationhelper;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class JobScheduleServiceSounds extends JobService {
    TextToSpeech tts;
    MediaPlayer mediaPlayer;

    @Override
    public boolean onStartJob(JobParameters params) {
        final String title=params.getExtras().getString("title");
        String notificationSound=params.getExtras().getString("notificationSound");
        // The literal "[speak]" selects speech, and any other value is taken as the base name of a
        // sound file.
        if(notificationSound.equals("[speak]")) {
            tts= new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if(status==TextToSpeech.SUCCESS)
                    {
                        // The title doubles as the utterance id passed to the progress listener,
                        // and QUEUE_FLUSH drops anything still queued on this engine.
                        tts.speak(title,TextToSpeech.QUEUE_FLUSH,null,title);
                    }
                    else
                    {
                        // Nothing is spoken, so onDone never comes. An engine that fails within its
                        // constructor is not in tts yet.
                        if(tts!=null)
                            tts.shutdown();
                        jobFinished(params, false);
                    }
                }
            });
            // The listener is attached as soon as the engine is built, while speech itself only
            // starts once onInit reports success.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                // The engine that this listener is set on; a later job puts a newer one in tts.
                final TextToSpeech engine = tts;

                @Override
                public void onStart(String utteranceId) {}

                @Override
                public void onDone(String utteranceId) {
                    engine.stop();
                    engine.shutdown();
                    jobFinished(params, false);
                }

                @Override
                public void onError(String utteranceId) {
                    Log.d("WNH", "Text to speech error");
                    // Errors take the completion path, so the engine is shut down and the job
                    // finished either way.
                    onDone(utteranceId);
                }
            });
        } else {
            FileInputStream fis;
            try {
                // For example, the sound "chime" resolves to chime.wav under
                // getExternalFilesDir(null).
                File soundFile=new File(getExternalFilesDir(null),notificationSound+".wav");
                fis = new FileInputStream(soundFile);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(fis.getFD());
                // The player holds its own copy of the descriptor.
                fis.close();
                // The synchronous prepare throws IOException for a missing or unreadable file,
                // which lands in the catch below.
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        mediaPlayer.release();
                        jobFinished(params, false);
                    }
                });
                mediaPlayer.start();
            } catch (IOException e) {
                Log.d("WNH", "Error: " + e.toString());
                // Returning false tells the scheduler that no work is pending, so the job ends
                // without jobFinished.
                return false;
            }
        }
        // Speech or playback goes on after this returns, and its listener calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(tts!=null) {
            tts.stop();
            tts.shutdown();
        }
        if(mediaPlayer!=null)
            mediaPlayer.release();
        // False asks the scheduler not to retry the stopped job.
        return false;
    }
}
