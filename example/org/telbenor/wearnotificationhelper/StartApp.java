/*
 * Drives the watch app's first launch from start to finish under Robolectric and prints what a
 * user would see at each step instead of asserting. It connects one phone node through
 * PlayServicesStandIn and launches MainActivity from a launcher intent. It then accepts the
 * disclaimer and grants the requested permissions. Next it reads the dialog that follows, saves a
 * screenshot of the activity with the dialog over it, and waits for the request sent to the phone.
 * Finally it dismisses the dialog. The helpers texts and screenshot walk and draw the view trees.
 */
package org.telbenor.wearnotificationhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import playservices.PlayServicesStandIn;

/**
 * Starts the watch app on Android (Robolectric, API 35) as a first run. The host's part: a phone
 * is connected but has no node with the phone app, the user grants the permissions that the app
 * asks for, and Play services is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The phone is only connected, not registered under any capability, which leads the app to
        // send a store request to the phone, as MainActivityTest also shows.
        PlayServicesStandIn.host().connectedNodes.add(PlayServicesStandIn.node("phone1", "Phone"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Disclaimer on screen: " + texts(activity.getWindow().getDecorView()));

        activity.findViewById(R.id.okButton).performClick();
        // Reads back the exact permissions that the OK click requested, so the grant below matches
        // whatever the running API level asked for.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("OK pressed; the app asks for: " + String.join(", ", permissions));
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // Robolectric does not call onRequestPermissionsResult by itself, so the result is
        // delivered by hand; the array holds two results, matching the two permissions requested
        // at API 35.
        activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Runs the main-looper work posted by the permission result, which is when the dialog
        // appears.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("Dialog on screen: " + texts(dialog.getWindow().getDecorView()));
        File screenshot = new File("target/start-screen.png");
        screenshot(activity.getWindow().getDecorView(), dialog.getWindow().getDecorView(), screenshot);
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());

        // The phone request arrives asynchronously, so this polls up to 100 rounds of 50 ms, about
        // five seconds, idling the looper each round, and carries on even if nothing came.
        for (int i = 0; i < 100 && PlayServicesStandIn.remoteActivityRequests().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Intent request : PlayServicesStandIn.remoteActivityRequests()) {
            System.out.println("Sent to the phone through Play services: " + request.getAction() + " " + request.getDataString());
        }

        // Pressing the dialog's positive button is what finishes the activity; the printed flag
        // shows it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Dialog OK pressed; activity finishing: " + activity.isFinishing());
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown, non-empty TextViews count, so hidden labels and blank fields are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited depth-first in index order, so the list follows the view tree's
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The activity's window with the dialog's window over it, centred, as the screen shows them. */
    static void screenshot(View screen, View dialog, File file) throws Exception {
        // The bitmap takes the activity window's size, so both views must already be laid out; a
        // zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        screen.draw(canvas);
        // Centres the dialog over the screen: a 400 px wide screen and a 300 px wide dialog give a
        // shift of (400 − 300) / 2 = 50 px, and float division keeps odd differences at half a
        // pixel.
        canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        // Creates the target folder when needed; getParentFile is non-null here because the path
        // has a directory part.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
