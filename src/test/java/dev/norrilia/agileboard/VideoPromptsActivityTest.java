/*
 * Drives the launcher screen under Robolectric through one pass: the first Record click asks for
 * audio permission, the test grants it and calls the result handler itself, a second click stops,
 * Keep adds a ticket row and Delete removes it. The main looper is idled after each step because
 * the screen redraws only from posted listener calls.
 */
package dev.norrilia.agileboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen as a user goes through it: record, stop, keep, delete the ticket. */
@RunWith(RobolectricTestRunner.class)
public class VideoPromptsActivityTest {

    @Test
    public void aRecordedNoteIsKeptAsATicketAndDeleted() throws Exception {
        VideoPromptsVoiceTest.fresh(RuntimeEnvironment.getApplication());
        VideoPromptsActivity screen = Robolectric.buildActivity(VideoPromptsActivity.class).setup().get();
        Button record = screen.findViewById(R.id.record);
        LinearLayout tickets = screen.findViewById(R.id.tickets);

        record.performClick();
        // Permission is not held yet, so the click takes the request branch.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop", record.getText().toString());

        // Puts three bytes into the live recording's first file before stopping.
        try (OutputStream out = new FileOutputStream(VideoPromptsState.files.get(0))) {
            out.write(new byte[] {1, 2, 3});
        }
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // show writes the phase first, so the status line starts with it.
        assertTrue(((TextView) screen.findViewById(R.id.status)).getText().toString().startsWith("recorded"));

        screen.findViewById(R.id.keep).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tickets.getChildCount());

        ((LinearLayout) tickets.getChildAt(0)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 2 of the clicked row is Delete, after the label and Send in the order show adds
        // them, so the list is empty again.
        assertEquals(0, tickets.getChildCount());
    }
}
