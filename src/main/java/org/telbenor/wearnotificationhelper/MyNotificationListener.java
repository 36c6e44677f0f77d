/*
 * Watches every posted notification and forwards selected ones to the watch with a per-app or
 * per-sender vibration string. On connect, preferences are loaded into a pattern map and a
 * receiver is registered that reloads the map on ACTION_SETTINGS_CHANGED. onNotificationPosted
 * drops empty posts and near-repeats, looks up vibration settings, builds the extended text and
 * app label, then sends a data item at once or schedules JobScheduleServiceDataLayer. The
 * previous* fields and previousBufferEndTime persist across callbacks, so each decision depends on
 * the notification handled before it.
 */
package org.telbenor.wearnotificationhelper;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import com.frybits.harmony.Harmony;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MyNotificationListener extends NotificationListenerService
{
	/**
	 * One store serves both per-package vibration strings and the wake-up flag; every String entry
	 * is also copied into map.
	 */
	SharedPreferences preferences;
	PackageManager packageManager;
	ApplicationInfo applicationInfo;
	String title = "";
	String text = "";
	String bigText = "";
	String textLines = "";
	String appName = "";
	String vibrationSettings = "";
	/**
	 * Keys are used as case-insensitive regexes against the title; the map is rebuilt on connect
	 * and on each settings broadcast.
	 */
	Map<String, String> map;
	
	/**
	 * Details of the last non-empty notification, compared against each new post to spot repeats
	 * within ignorePeriodInMillis.
	 */
	String previousPackageName = "";
	String previousChannelId = "";
	String previousTitle = "";
	String previousText = "";
	int previousId = 0;
	long previousPostTime = 0;
	/**
	 * Time before which a new send must be delayed; moved forward after every forwarded
	 * notification.
	 */
	long previousBufferEndTime = 0;
	int timeAllowedForBufferInMillis = 5000;
	int ignorePeriodInMillis = 5000;
	/**
	 * Incremented for each scheduled job, because scheduling with an id already in use would
	 * replace the pending job.
	 */
	int id = 0;
	UpdatedSettingsReceiver updatedSettingsReceiver;
	
    @Override
    public void onListenerConnected() 
	{
        super.onListenerConnected();
        // Must be set before loadMapFromPreferences, which reads from it.
        preferences = Harmony.getSharedPreferences(this, "PREF_NAME");
        loadMapFromPreferences();
        packageManager = this.getPackageManager();

        //register for actions here:
        updatedSettingsReceiver = new UpdatedSettingsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SETTINGS_CHANGED");
		// Lets a settings broadcast reload map without the listener reconnecting.
		ContextCompat.registerReceiver(this, updatedSettingsReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
	}

	@Override
	public void onListenerDisconnected()
	{
		super.onListenerDisconnected();
		//unregister for actions here:
		if(updatedSettingsReceiver != null)
		{
			// Cleared after unregistering so a second disconnect skips this block; unregistering a
			// receiver twice throws.
			unregisterReceiver(updatedSettingsReceiver);
			updatedSettingsReceiver = null;
		}
	}
	
	@Override
    public void onNotificationPosted(StatusBarNotification sbn) 
	{
        super.onNotificationPosted(sbn);
		String packageName = sbn.getPackageName();
		String channelId = sbn.getNotification().getChannelId();
		long postTime = sbn.getPostTime();

		Bundle extras = sbn.getNotification().extras;
		// A missing title or text becomes an empty string, so the comparisons below never see
		// null.
		title = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
		text = extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
		
		//discard if all empty:
		if(title.isEmpty() && text.isEmpty())
		{
			return;
		}

		//check if this is a duplicate notification:
		//if it is, then just copy the details and return:
		if(packageName.equals(previousPackageName) && channelId.equals(previousChannelId) && postTime < previousPostTime + ignorePeriodInMillis &&
		   (sbn.getId() == previousId ||
			(title.equals(previousTitle) && text.equals(previousText)))
		  )
		{
			// A repeat has the same package and channel, arrives within ignorePeriodInMillis of
			// the previous post, and has either the same id or the same title and text. For
			// example, previous at 10000 ms: this at 14000 ms is dropped, at 15000 ms it is not.
			// The previous* fields still advance, so updates arriving under 5 s apart keep being
			// dropped.
			previousPackageName = packageName;
			previousTitle = title;
			previousText = text;
			previousPostTime = postTime;
			previousChannelId = channelId;
			previousId = sbn.getId();
			return;
		}
		
		//copy current details before it gets modified below:
		previousPackageName = packageName;
		// Saved before the early returns below, so a post later discarded for lacking settings
		// still counts for repeat detection.
		previousTitle = title;
		previousText = text;
		previousPostTime = postTime;
		previousChannelId = channelId;
		previousId = sbn.getId();
		
		//special case: whatsapp: is group conversation:
		if(packageName.equals("com.whatsapp"))
		{
			// For the first chat package checked here, a post without the group-conversation key
			// is ignored; any post carrying the key goes on, whatever its value.
			Object object = extras.get(Notification.EXTRA_IS_GROUP_CONVERSATION);
			if(object == null) return;
		}
		
		String titleToSearch = title;
		if(packageName.equals("com.whatsapp") || packageName.equals("org.telegram.messenger"))
		{
			if(title.contains(": "))
			{
				// Keeps only the part after the first ": ", e.g. "Group: Sam" is searched as
				// "Sam", so a pattern can match a sender.
				titleToSearch = title.substring(title.indexOf(": ")+2);
			}
		}
		// A pattern match takes precedence over the per-package entry; if both come back empty,
		// nothing is sent.
		vibrationSettings = getValueFromMap(titleToSearch, ""); //default is no vibration
		if(vibrationSettings.equals(""))
		{
			vibrationSettings = preferences.getString(packageName, ""); //default is no vibration
			//discard if empty:
			if(vibrationSettings.equals("")) return;
		}

		//go fetch the bigtext, textlines:
		bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT, "").toString();
		// Big text identical to the plain text adds nothing, so it is cleared.
		if(bigText.equals(text)) bigText = "";
		// Arrays.toString returns "null" for a missing array and "[a, b]" otherwise; stripping the
		// brackets turns lines {"a","b"} into "a, b".
		textLines = Arrays.toString(extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		if(textLines.equals("null")) textLines = "";
		else if(textLines.length() >= 2)
		{
			textLines = textLines.substring(1, textLines.length() - 1);
		}
		String extendedText = "";
		if(!bigText.isEmpty()) extendedText = bigText;
		// Text lines replace big text when both exist. A leading copy of the text is then cut off
		// so the watch does not repeat it, e.g. text "Hi" and big text "Hi there" leave " there".
		if(!textLines.isEmpty()) extendedText = textLines;
		if (extendedText.startsWith(text)) {
			extendedText = extendedText.substring(text.length());
		}
		
		//structure of the message/datamap:
		//longTime // the long time is used to make sure the message is different so the message is sent to wear device immediately
		//vibrationSettings
		//appName
		//title;
		//text;
		//extended - the big text or the text lines, depending on what's available


		//look up the app name:
		appName = "";
		try
		{
			// An unknown package leaves appName empty instead of stopping the send.
			applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			appName = packageManager.getApplicationLabel(applicationInfo).toString();

		}
		catch(PackageManager.NameNotFoundException nameNotFoundException){}

		if(preferences.getBoolean("isPhoneWakeupEnabled", false))
		{
			//turn on wake lock:
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// The 500 ms timeout releases the wake lock by itself, so no release call is needed.
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "org.telbenor.wearnotificationhelper:awake");
			wakeLock.acquire(500);
		}

		//send the notification with vibration type to the watch:
		int delayInMillis = 0;
		// A post that lands inside the previous window waits for that window to end plus one more
		// buffer. E.g. previous end 20000, post at 18000: delay = 2000 + 5000 = 7000 ms.
		if(postTime < previousBufferEndTime)
		{
			delayInMillis = (int)(previousBufferEndTime - postTime) + timeAllowedForBufferInMillis;
		}

		if(delayInMillis > 0)
		{
			// The job carries all fields in its extras, because the listener's own fields are
			// overwritten by the next post before the job runs.
			ComponentName componentName = new ComponentName(getApplicationContext(), JobScheduleServiceDataLayer.class);
			id++; //make different from earlier job id
			JobInfo.Builder builder = new JobInfo.Builder(id, componentName);

			PersistableBundle persistableBundle = new PersistableBundle();
			persistableBundle.putString("vibrationSettings", vibrationSettings);
			persistableBundle.putString("appName", appName);
			persistableBundle.putString("title", title);
			persistableBundle.putString("text", text);
			persistableBundle.putString("extended", extendedText);

			// Only a minimum latency is set, so the system may run the job later than
			// delayInMillis but never earlier.
			builder.setExtras(persistableBundle)
					.setMinimumLatency(delayInMillis); // wait at least

			JobScheduler jobScheduler = getApplicationContext().getSystemService(JobScheduler.class);
			jobScheduler.schedule(builder.build());
		}
		else //no buffered notification pending, send immediately:
		{
			PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/wearnotificationhelper_notification");
			putDataMapRequest.getDataMap().putLong("longTime", System.currentTimeMillis());
			putDataMapRequest.getDataMap().putString("vibrationSettings", vibrationSettings);
			putDataMapRequest.getDataMap().putString("appName", appName);
			putDataMapRequest.getDataMap().putString("title", title);
			putDataMapRequest.getDataMap().putString("text", text);
			putDataMapRequest.getDataMap().putString("extended", extendedText);
			PutDataRequest request = putDataMapRequest.asPutDataRequest();
			request.setUrgent();

			Wearable.getDataClient(getApplicationContext()).putDataItem(request);
		}
		// In the example above, the next window ends at 18000 + 7000 + 5000 = 30000. Without a
		// delay it ends at postTime + 5000, so a second post 3 s later is delayed 2000 + 5000 =
		// 7000 ms.
		this.previousBufferEndTime = postTime + delayInMillis + timeAllowedForBufferInMillis;
    }

	public String getValueFromMap(String testKeyValue, String defaultValue)
	{
        // Returns the value of the first key whose regex matches the whole string, ignoring case.
        // HashMap order is unspecified, so when several keys match, any one of them may win. Every
        // key is compiled again on each call.
        for (String key : map.keySet())
		{
			if(Pattern.compile(key, Pattern.CASE_INSENSITIVE).matcher(testKeyValue).matches())
			{
				return map.get(key);
			}
        }
		return defaultValue;
	}

	void loadMapFromPreferences()
	{
		map = new HashMap<String,String>();
		Map<String, ?> allEntries = preferences.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet())
		{
			// Only String values are kept, so boolean entries such as isPhoneWakeupEnabled stay
			// out of the pattern map.
			if(entry.getValue() instanceof String && entry.getKey() != null)
			{
				map.put(entry.getKey(), (String) entry.getValue());
			}
		}
	}

	public class UpdatedSettingsReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("ACTION_SETTINGS_CHANGED"))
			{
				loadMapFromPreferences();
			}
		}
	}
}
