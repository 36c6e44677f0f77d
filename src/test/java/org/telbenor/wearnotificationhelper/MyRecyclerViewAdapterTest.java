/*
 * Checks that MyRecyclerViewAdapter binds one row per entry of its parallel lists and forwards
 * taps to its callback. It puts the adapter into a RecyclerView inside a Robolectric activity and
 * lets the main looper lay it out. It then reads each row's icon, texts and padding. Last, it
 * clicks and long-clicks rows and compares the recorded callback calls.
 */
package org.telbenor.wearnotificationhelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyRecyclerViewAdapterTest {
    @Test
    public void rowsShowTheAppsAndReportClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        Drawable icon = new ColorDrawable(0xFF018786);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The lists are read by position. Row 0 gets "Chat", "500|2|chime" and the icon; row 1
        // gets "Mail", an empty second text and the same icon.
        recyclerView.setAdapter(new MyRecyclerViewAdapter(activity, List.of("Chat", "Mail"), List.of("500|2|chime", ""), List.of(icon, icon),
                new MyRecyclerViewAdapter.AdapterCallback() {
                    public void onItemClicked(Integer position) { calls.add("click " + position); }
                    public void onItemLongClicked(Integer position) { calls.add("long " + position); }
                }));
        activity.setContentView(recyclerView);
        // Runs the queued layout pass so the rows exist as children before the assertions read
        // them.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, recyclerView.getChildCount());
        assertEquals(icon, ((ImageView) recyclerView.getChildAt(0).findViewById(R.id.apkImageView)).getDrawable());
        TextView chat = recyclerView.getChildAt(0).findViewById(R.id.apkTextView1);
        TextView mail = recyclerView.getChildAt(1).findViewById(R.id.apkTextView1);
        assertEquals("Chat", chat.getText().toString());
        assertEquals("500|2|chime", ((TextView) recyclerView.getChildAt(0).findViewById(R.id.apkTextView2)).getText().toString());
        // Only the row with the empty second text is expected to have top padding on its first
        // text.
        assertEquals(0, chat.getPaddingTop());
        assertEquals(42, mail.getPaddingTop());

        recyclerView.getChildAt(1).findViewById(R.id.row_container).performClick();
        recyclerView.getChildAt(0).findViewById(R.id.row_container).performLongClick();
        // The order of the list is the order of the calls, so the click on row 1 must come before
        // the long click on row 0.
        assertEquals(List.of("click 1", "long 0"), calls);
    }
}
