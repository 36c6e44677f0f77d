/*
 * Tests MainActivity's first-run flow on the watch: the disclaimer, the permission request, the
 * search for a phone that has the app, and the capability listener's lifetime. The shared
 * PlayServicesStandIn host lets a test add connected and capability nodes before the activity
 * starts. Afterwards the test reads back remote activity requests and registered listeners.
 * answerPermissions replays the user's side: OK on the disclaimer, then a result for the requested
 * permissions.
 */
package org.telbenor.wearnotificationhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;

import playservices.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests fill connectedNodes and capabilityNodes here before building the activity, and read
     * capabilityListeners from it afterwards.
     */
    final PlayServicesStandIn.Host host = PlayServicesStandIn.host();

    /** The activity after the user accepted the disclaimer and answered the permission request. */
    static MainActivity answerPermissions(MainActivity activity, int grantResult) {
        activity.findViewById(R.id.okButton).performClick();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The first permission is always granted and only the second varies; the result is
        // delivered by hand and the looper idled so the work it posts runs.
        activity.onRequestPermissionsResult(0, requested, new int[] {PackageManager.PERMISSION_GRANTED, grantResult});
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstRunWithPermissionsGrantedShowsTheInfoDialogAndAsksThePhoneStore() throws Exception {
        host.connectedNodes.add(PlayServicesStandIn.node("phone1", "Phone"));
        MainActivity activity = answerPermissions(Robolectric.buildActivity(MainActivity.class).setup().get(), PackageManager.PERMISSION_GRANTED);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The store request arrives on another thread, so this waits up to 100 rounds of 20 ms;
        // the assert below fails if nothing came.
        for (int i = 0; i < 100 && PlayServicesStandIn.remoteActivityRequests().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // A connected phone without the capability gets a market link to this package.
        assertEquals("market://details?id=org.telbenor.wearnotificationhelper", PlayServicesStandIn.remoteActivityRequests().get(0).getDataString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionFinishesWithAToast() {
        // Denying the second permission ends the activity with a toast and shows no dialog.
        MainActivity activity = answerPermissions(Robolectric.buildActivity(MainActivity.class).setup().get(), PackageManager.PERMISSION_DENIED);
        assertEquals("Missing permission, finishing", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void acceptedDisclaimerIsNotShownAgain() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hasShownPermissionsText", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the disclaimer already accepted, no OK button exists and permissions are requested
        // straight away: two of them at API 35.
        assertNull(activity.findViewById(R.id.okButton));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void notificationPermissionIsAskedForFromApi33() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hasShownPermissionsText", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // SDK_INT is set to 33 only around the call and restored in finally, so the rest of the
        // run sees 35 again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            activity.askForPermissions();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // At API 33 the request is BLUETOOTH_CONNECT, then POST_NOTIFICATIONS, in that order.
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void phoneWithTheAppIsKeptAndNoStoreIsAsked() {
        host.connectedNodes.add(PlayServicesStandIn.node("phone1", "Phone"));
        // Giving the connected node the capability makes the activity keep that node and skip the
        // store request.
        host.capabilityNodes.put("verify_remote_phone_app", Set.of(host.connectedNodes.get(0)));
        MainActivity activity = answerPermissions(Robolectric.buildActivity(MainActivity.class).setup().get(), PackageManager.PERMISSION_GRANTED);
        assertEquals("phone1", activity.androidPhoneNodeWithApp.getId());
        assertTrue(PlayServicesStandIn.remoteActivityRequests().isEmpty());
    }

    @Test
    public void capabilityListenerIsAddedOnResumeAndRemovedOnPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The listener map is keyed by the activity and holds the capability name it listens for;
        // pausing must empty it.
        assertEquals("verify_remote_phone_app", host.capabilityListeners.get(controller.get()));
        controller.pause();
        assertTrue(host.capabilityListeners.isEmpty());
    }
}
