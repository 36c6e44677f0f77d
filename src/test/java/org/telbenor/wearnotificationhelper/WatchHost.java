package org.telbenor.wearnotificationhelper;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The watch's parts that the tests play: the vibrator's thread, the speech engine, the job scheduler. */
class WatchHost {
    /** The waveform that the alert's own thread hands the vibrator. */
    static long[] vibration() throws InterruptedException {
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        for (int i = 0; i < 100 && !shadowOf(vibrator).isVibrating(); i++) {
            Thread.sleep(20);
        }
        return shadowOf(vibrator).getPattern();
    }

    /** The speech engine reports that it is ready; what the app then speaks. */
    static String speech() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    /** The parameters with which JobScheduler runs a job with these extras. */
    static JobParameters jobParameters(PersistableBundle extras) {
        JobParameters parameters = mock(JobParameters.class);
        when(parameters.getExtras()).thenReturn(extras);
        return parameters;
    }
}
