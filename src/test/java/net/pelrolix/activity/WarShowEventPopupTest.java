/*
 * Starts WarShowEventPopup with its thumbnail and link extras and checks what the buttons do.
 * Approve with the row checked opens the link in a browser, finishes the activity and saves true
 * under is_show_event_popup. Back, or an unchecked row, finishes without saving. A link that is
 * not http starts nothing. A PNG written to the cache folder checks that the thumbnail is loaded
 * and shown at its own size.
 */
package net.pelrolix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import net.pelrolix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WarShowEventPopupTest {

    /**
     * Either extra may be null; the tests pass null for the thumbnail when only the buttons
     * matter.
     */
    private WarShowEventPopup start(String thumb, String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WarShowEventPopup.class)
                .putExtra("event_popup_thumb", thumb)
                .putExtra("event_popup_link", link);
        return Robolectric.buildActivity(WarShowEventPopup.class, intent).setup().get();
    }

    private boolean savedState() {
        // False when the key was never written, so false means the popup state was not saved.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("is_show_event_popup", false);
    }

    @Test
    public void showsThumbnailFromTheLoader() throws Exception {
        File thumb = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb.png");
        // A 40 by 30 bitmap, so the size checks below tell whether this exact image was shown.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WarShowEventPopup activity = start(Uri.fromFile(thumb).toString(), null);
        ImageView image = activity.findViewById(R.id.rl_war_approve_img);
        // The thumbnail loads asynchronously, so the test waits until the ImageView holds a
        // BitmapDrawable.
        MainLooper.runUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 40 by 30 shows the image arrives at its stored size, not scaled.
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void checkedRowAndApproveOpenLinkAndSaveState() {
        WarShowEventPopup activity = start(null, "http://127.0.0.1/event");
        // Clicking the row checks it; the approve click that follows reads that state.
        activity.findViewById(R.id.rl_war_approve_checkbox).performClick();
        activity.findViewById(R.id.btn_war_mission_approve).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/event", browser.getDataString());
        assertTrue(activity.isFinishing());
        // The checked row made approve save true.
        assertTrue(savedState());
    }

    @Test
    public void backWithoutCheckAndNonHttpLink() {
        WarShowEventPopup activity = start(null, "event");
        activity.findViewById(R.id.rl_war_approve_checkbox).performClick();
        // A second click clears the check again, so back runs with the row unchecked.
        activity.findViewById(R.id.rl_war_approve_checkbox).performClick();
        activity.findViewById(R.id.btn_war_mission_back).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(savedState());

        WarShowEventPopup second = start(null, "event");
        second.findViewById(R.id.btn_war_mission_approve).performClick();
        // "event" has no http scheme, so approve opens nothing and only finishes the activity.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
    }
}
