/*
 * Turns a vibration pattern string and a repeat count from the job extras into a waveform that
 * plays once with alarm audio attributes. A string containing spaces is parsed by
 * getVibrationPatternFromString into alternating on and off durations. A single number becomes
 * that many pulses, each followed by a one-second pause. Every path returns false from onStartJob,
 * so the job is over once the vibration is handed to the Vibrator, and onStopJob keeps no state.
 * Below Android O, the older vibrate(long) is called with 0 instead.
 */
package org.telbenor.wearnotificationhelper;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Vector;
import java.util.stream.LongStream;

public class JobScheduleServiceVibrate extends JobService {


    @Override
    public boolean onStartJob(JobParameters params) {
        String notificationVibrationPattern = params.getExtras().getString("vibrationPattern", "");
        int notificationVibrationRepeats = params.getExtras().getInt("vibrationRepeats", 0);
        // vibrate
        int notificationVibrationPatternInt=0;
        Vector<Integer> notificationVibrationPatternVector=null;

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            long[] vibrationArr;
            // A space marks a list of durations, otherwise the whole string must parse as one
            // integer.
            if (notificationVibrationPattern.contains(" ")) {
                // try to parse vibration string and create long[] appropriately
                notificationVibrationPatternVector = getVibrationPatternFromString(notificationVibrationPattern);
                if (notificationVibrationPatternVector == null)
                    return false;
                else {
                    // The extra leading slot is the initial delay of createWaveform, so the parsed
                    // values alternate on, off, on. For example, "500 200 500" gives
                    // {0,500,200,500}: buzz 500 ms, pause 200 ms, buzz 500 ms.
                    vibrationArr = new long[notificationVibrationPatternVector.size() + 1];
                    vibrationArr[0] = 0;
                    for (int i = 0; i < notificationVibrationPatternVector.size(); i++)
                        vibrationArr[i + 1] = notificationVibrationPatternVector.elementAt(i);
                }
            } else {
                // we have single number
                try {
                    // The default empty string throws here and ends the job without vibrating.
                    notificationVibrationPatternInt = Integer.parseInt(notificationVibrationPattern);
                } catch (NumberFormatException e) {
                    return false;
                }
                // The array has one delay slot plus one on/off pair per repeat. For example,
                // pattern "300" with 2 repeats gives {0,300,1000,300,1000}.
                vibrationArr = new long[notificationVibrationRepeats * 2 + 1];
                vibrationArr[0]=0;
                for (int i = 0; i < notificationVibrationRepeats; i++) {
                    vibrationArr[2 * i + 1] = notificationVibrationPatternInt;
                    vibrationArr[2 * i + 2] = 1000;
                }
            }
            // Index -1 plays the waveform once without looping.
            // createWaveform refuses timings that are all zero, as 0 repeats give them.
            if (LongStream.of(vibrationArr).allMatch(timing -> timing == 0)) return false;
            // USAGE_ALARM marks the vibration as an alarm for the system's audio attribute
            // handling.
            vibrator.vibrate(VibrationEffect.createWaveform(vibrationArr,-1),
                    new AudioAttributes.Builder().
                            setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM).build());
        } else {
                vibrator.vibrate(0);
        }
        // The system runs the vibration on its own, so there is nothing left for the job to wait
        // for.
        return false;
    }

    /**
     * Splits the string on single spaces and parses each token as an int, returning null as soon
     * as any token fails. Empty tokens from double, leading or trailing spaces also fail, so "100
     * 200" and "100 " both give null.
     */
    Vector<Integer> getVibrationPatternFromString(String vibrationPatternString) {
        String vibrationPatternStringTemp=vibrationPatternString;
        Vector<Integer> vibrationPatternVector = new Vector<>();
        while (vibrationPatternStringTemp.contains(" ")) {
            try {
                vibrationPatternVector.addElement(Integer.parseInt(vibrationPatternStringTemp.substring(0, vibrationPatternStringTemp.indexOf(" "))));
                // Drops the parsed token together with the one space after it.
                vibrationPatternStringTemp = vibrationPatternStringTemp.substring(vibrationPatternStringTemp.indexOf(" ")+1);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // last number
        try {
            vibrationPatternVector.addElement(Integer.parseInt(vibrationPatternStringTemp));
        } catch (NumberFormatException e) {
            return null;
        }
        return vibrationPatternVector;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // No state is kept, and false asks the scheduler not to retry.
        return false;
    }

}
