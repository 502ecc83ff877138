/*
 * Tests the kept-ticket store: keep moves a finished recording into a directory named by the
 * ticket id and returns the live state to idle, localIds and durationMs read it back, and remove
 * deletes the directory. It also checks that pieces list in numeric order and that keep refuses,
 * changing nothing, when there is no recording or the id would lead out of the ticket directory.
 */
package dev.norrilia.agileboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4, 5 and 7: keep a note as a ticket, list the tickets, delete one. */
@RunWith(RobolectricTestRunner.class)
public class VideoPromptsTicketsTest {

    /**
     * A constant id keeps the ticket directory's path known to the test.
     */
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        VideoPromptsVoiceTest.fresh(context);
    }

    @Test
    public void aKeptNoteIsListedWithItsDurationUntilRemoved() throws IOException {
        File live = VideoPromptsVoiceTest.record(context, new byte[] {1, 2, 3});
        // Set by hand so the kept duration is known: 61000 ms.
        VideoPromptsState.durationMs = 61_000;

        assertTrue(VideoPromptsTickets.keep(context, ID));
        File dir = VideoPromptsTickets.dir(context, ID);
        // The live file is gone and its three bytes are now the ticket's voice.m4a.
        assertFalse(live.exists());
        assertEquals(3, new File(dir, "voice.m4a").length());
        assertTrue(new File(dir, "ticket.json").exists());
        assertEquals("idle", VideoPromptsState.phase);
        assertEquals(Collections.singletonList(ID), VideoPromptsTickets.localIds(context));
        assertEquals(61_000, VideoPromptsTickets.durationMs(context, ID));

        VideoPromptsTickets.remove(context, ID);
        assertFalse(dir.exists());
        assertTrue(VideoPromptsTickets.localIds(context).isEmpty());
    }

    @Test
    public void piecesListInRecordingOrder() throws IOException {
        File dir = VideoPromptsTickets.dir(context, ID);
        dir.mkdirs();
        // Written out of order; plain string order would give piece-1, piece-10, piece-9, so the
        // expected list shows the number is compared.
        for (String name : new String[] {"piece-10.mp4", "piece-9.mp4", "piece-1.mp4"}) {
            try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(1);
            }
        }
        List<File> files = VideoPromptsTickets.files(context, ID);
        assertEquals(Arrays.asList("piece-1.mp4", "piece-9.mp4", "piece-10.mp4"),
                Arrays.asList(files.get(0).getName(), files.get(1).getName(), files.get(2).getName()));
    }

    @Test
    public void keepTouchesNothingWithoutANoteOrWithABadId() throws IOException {
        // No recording yet, so keep returns false and makes no directory.
        assertFalse(VideoPromptsTickets.keep(context, ID));
        assertFalse(VideoPromptsTickets.dir(context, ID).exists());

        File live = VideoPromptsVoiceTest.record(context, new byte[] {1});
        // An id of ../x would point outside the ticket root; the live recording must stay in place
        // and still be recorded.
        assertFalse(VideoPromptsTickets.keep(context, "../x"));
        assertTrue(live.exists());
        assertEquals("recorded", VideoPromptsState.phase);
        assertTrue(VideoPromptsTickets.localIds(context).isEmpty());
    }
}
