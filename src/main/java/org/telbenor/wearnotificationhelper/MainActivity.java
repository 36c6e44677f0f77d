/*
 * Watch-side start screen that gets the needed runtime permissions and then tells the user that
 * setup happens on the phone. On Android 12 and later it shows a disclaimer once, remembered in
 * preferences, then requests Bluetooth connect and, from Android 13, notification permission; any
 * denial closes the activity, while a full grant runs start. start asks the Wearable capability
 * API whether a node advertises the companion capability and opens the store listing on the phone
 * when none does. While resumed, the activity also listens for that capability changing and reacts
 * the same way.
 */
package org.telbenor.wearnotificationhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Set;

public class MainActivity extends Activity
        implements CapabilityClient.OnCapabilityChangedListener
{
    /**
     * Capability the phone app must advertise, used both by the one-time check and by the
     * listener.
     */
    String CAPABILITY_PHONE_APP = "verify_remote_phone_app";
    String ANDROID_MARKET_APP_URI = "market://details?id=org.telbenor.wearnotificationhelper";
    CapabilityClient capabilityClient;
    /**
     * Holds the last node reported with the capability.
     */
    Node androidPhoneNodeWithApp;
    /**
     * Persisted so the disclaimer appears only until OK is tapped once.
     */
    boolean hasShownPermissionsText = false;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before super.onCreate runs.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        hasShownPermissionsText = preferences.getBoolean("hasShownPermissionsText", false);

        askForPermissions();
    }

    void askForPermissions() {
        // Below Android 12 neither permission is requested at runtime, so setup starts directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            start();
        }
        else {
            if (!hasShownPermissionsText) {
                setContentView(R.layout.permissions_disclaimer);
                Button okButton = findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting the field first sends the recursive call to the request branch,
                        // and commit keeps the flag for later launches.
                        hasShownPermissionsText = true;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("hasShownPermissionsText", true);
                        editor.commit();
                        askForPermissions();
                    }
                });
            }
            else {
                ArrayList<String> permissionsToRequestArrayList = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionsToRequestArrayList.add("android.permission.BLUETOOTH_CONNECT");
                }
                // The notification permission is a runtime permission only from Android 13.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionsToRequestArrayList.add("android.permission.POST_NOTIFICATIONS");
                }
                // Request code 0 is the code onRequestPermissionsResult matches; start runs from
                // that result, not from here.
                ActivityCompat.requestPermissions(this, permissionsToRequestArrayList.toArray(new String[0]), 0);
            }
        }
    }

    void start() {
        capabilityClient = Wearable.getCapabilityClient(this);
        // The capability check completes asynchronously, so the dialog shows at once and tapping
        // OK does not wait for it.
        checkIfPhoneHasApp();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wear Notification Helper information");
        builder.setMessage("Setup is handled in the companion app on your Android phone.\n\nYou can now tap OK to finish.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close the activity
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so capability changes
        // reach this activity only while it is in the foreground.
        Wearable.getCapabilityClient(this).addListener(
                this,
                CAPABILITY_PHONE_APP);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wearable.getCapabilityClient(this).removeListener(
                this,
                CAPABILITY_PHONE_APP);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Missing permission, finishing", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                start();
            }
        }
    }


    void checkIfPhoneHasApp() {
        try {
            // FILTER_ALL also counts nodes that have the capability but are not reachable right
            // now.
            Task<CapabilityInfo> capabilityInfoTask = capabilityClient.getCapability(
                    CAPABILITY_PHONE_APP, CapabilityClient.FILTER_ALL);

            capabilityInfoTask.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
                @Override
                public void onComplete(Task<CapabilityInfo> task) {

                    // A failed task is ignored; an empty node set means no node has the phone app,
                    // so the store listing is opened.
                    if (task.isSuccessful()) {
                        CapabilityInfo capabilityInfo = task.getResult();
                        Set<Node> nodes = capabilityInfo.getNodes();
                        if (nodes.size() > 0) {
                            // Only the last node iterated is kept.
                            for (Node node : nodes) {
                                androidPhoneNodeWithApp = node;
                            }
                        }
                        else {
                            openAppInStoreOnPhone();
                        }
                    }
                }
            });
        }
        catch (Exception e) {
        }
    }

    void openAppInStoreOnPhone() {
        // A browsable VIEW intent for the store listing, sent to the phone and not started on the
        // watch.
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse(ANDROID_MARKET_APP_URI));

        try {
            // Launches the store listing on the paired phone. Any failure is ignored and the watch
            // flow continues.
            // The helper's callbacks only chain tasks, so they run on the main thread and no
            // thread is left behind for each request.
            RemoteActivityHelper remoteActivityHelper = new RemoteActivityHelper(this, ContextCompat.getMainExecutor(this));

            // A null node id lets the helper start the activity on the companion phone.
            remoteActivityHelper.startRemoteActivity(intent, null);
        }
        catch (Exception e) {

        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Set<Node> nodes = capabilityInfo.getNodes();
        if (nodes.size() > 0) {
            for (Node node : nodes) {
                androidPhoneNodeWithApp = node;
            }
        }
        else {
            openAppInStoreOnPhone();
        }
    }
}
