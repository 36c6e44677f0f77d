/*
 * Forwards one notification to the paired watch when a delayed job fires. The notification
 * listener puts the fields in the job extras and schedules this job; onStartJob copies them into a
 * data item at the same path the listener uses for immediate sends, and the Wearable data client
 * carries it over.
 */
package org.telbenor.wearnotificationhelper;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class JobScheduleServiceDataLayer extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        String vibrationSettings = jobParameters.getExtras().getString("vibrationSettings");
        String appName = jobParameters.getExtras().getString("appName");
        String title = jobParameters.getExtras().getString("title");
        String text = jobParameters.getExtras().getString("text");
        String extended = jobParameters.getExtras().getString("extended");

        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/wearnotificationhelper_notification");
        // A fresh timestamp on every send keeps consecutive items with identical text distinct, so
        // the data layer still sees a change.
        putDataMapRequest.getDataMap().putLong("longTime", System.currentTimeMillis());
        putDataMapRequest.getDataMap().putString("vibrationSettings", vibrationSettings);
        putDataMapRequest.getDataMap().putString("appName", appName);
        putDataMapRequest.getDataMap().putString("title", title);
        putDataMapRequest.getDataMap().putString("text", text);
        putDataMapRequest.getDataMap().putString("extended", extended);
        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        // Urgent items are synced promptly instead of waiting to be batched with other data.
        request.setUrgent();

        Wearable.getDataClient(getApplicationContext()).putDataItem(request);


        // Returning false tells the scheduler the work is finished; putDataItem runs
        // asynchronously and its outcome is not awaited.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // No retry is requested if the system stops the job early.
        return false;
    }

}
