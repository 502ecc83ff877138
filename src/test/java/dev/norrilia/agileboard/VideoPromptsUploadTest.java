/*
 * Tests sending a live note and a kept ticket against an HttpServer on the loopback address that
 * plays the board. It logs each request as method, path and body, answers every PUT with 200 and
 * an empty body, and answers any other request with the next status and body pair from answers.
 * Uploads run off the main thread, so each test waits by polling the state, then checks the
 * outcome and the request log.
 */
package dev.norrilia.agileboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 3 and 6: send the note and send a kept ticket, against a board that the test plays. It
 * takes every part, and answers each send with the next answer the test gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPromptsUploadTest {

    private static final String ID = "7c9e6679-7425-40de-944b-e07fc1f90ae7";

    private final Context context = RuntimeEnvironment.getApplication();
    /** "METHOD path body" of each request the board took. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Queue<Object[]> answers = new ConcurrentLinkedQueue<>();
    private HttpServer board;
    private String address;

    @Before
    public void setUp() throws IOException {
        VideoPromptsVoiceTest.fresh(context);
        // Port 0 lets the system pick a free port, read back below.
        board = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        board.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " " + new String(body, StandardCharsets.UTF_8));
            // Only non-PUT requests consume queued answers, so the queued entries pair with the
            // POSTs in order.
            Object[] answer = "PUT".equals(exchange.getRequestMethod()) ? new Object[] {200, ""} : answers.poll();
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders((Integer) answer[0], out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        board.start();
        address = "http://127.0.0.1:" + board.getAddress().getPort();
    }

    @After
    public void tearDown() {
        board.stop(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 500 times, 20 ms apart, about ten seconds in all, under the same lock the
        // state is written with; it returns even on timeout so the following assertions report it,
        // and idling then runs the screen updates posted meanwhile.
        for (int i = 0; i < 500; i++) {
            synchronized (VideoPromptsState.class) {
                if (done.getAsBoolean()) break;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitSend() throws InterruptedException {
        await(() -> !"uploading".equals(VideoPromptsState.phase));
    }

    private void awaitTicket() throws InterruptedException {
        await(() -> !"uploading".equals(VideoPromptsState.sendingPhase));
    }

    private List<String> puts() {
        List<String> puts = new ArrayList<>();
        // Iterates a copy, since the synchronized list must not be walked while handler threads
        // may add to it.
        for (String request : new ArrayList<>(requests)) if (request.startsWith("PUT")) puts.add(request);
        return puts;
    }

    @Test
    public void aNoteIsSentWithItsNote() throws Exception {
        VideoPromptsVoiceTest.record(context, new byte[] {'a', 'b', 'c'});
        answers.add(new Object[] {200, "{\"status\":\"sent\",\"sessionUrl\":\"" + address + "/s/1\"}"});
        VideoPromptsUpload.start(address, null, "login page");
        awaitSend();

        assertEquals("sent", VideoPromptsState.phase);
        assertEquals(address + "/s/1", VideoPromptsState.sessionUrl);
        String id = VideoPromptsState.uploadedId;
        // Three bytes go up as a single part, piece 0 and part 0, under the id the upload chose.
        assertEquals(List.of("PUT /api/video-prompts/" + id + "/pieces/0/parts/0 abc"), puts());
        // Index 1 is the first request after that PUT.
        String send = requests.get(1);
        assertTrue(send, send.startsWith("POST /api/video-prompts/" + id + "/send "));
        // The send body carries the part count, the byte count and the note.
        assertTrue(send, send.contains("{\"parts\":1,\"bytes\":3}") && send.contains("\"note\":\"login page\""));
    }

    @Test
    public void aFailedSendEndsWithTheBoardsErrorAndIsRetriedWithoutUploadingAgain() throws Exception {
        VideoPromptsVoiceTest.record(context, new byte[] {1});
        // A 500 whose body names the error, which becomes the state's error.
        answers.add(new Object[] {500, "{\"error\":\"The board is full.\"}"});
        VideoPromptsUpload.start(address, null, "");
        awaitSend();
        assertEquals("failed", VideoPromptsState.phase);
        assertEquals("The board is full.", VideoPromptsState.error);

        answers.add(new Object[] {200, "{\"status\":\"sent\"}"});
        // The retry keeps the same upload: still one PUT, and request 2 is a second send after the
        // failed one at index 1.
        VideoPromptsUpload.start(address, null, "");
        awaitSend();
        assertEquals("sent", VideoPromptsState.phase);
        assertEquals(1, puts().size());
        assertTrue(requests.get(2).startsWith("POST /api/video-prompts/" + VideoPromptsState.uploadedId + "/send"));
    }

    @Test
    public void aTicketTheBoardLacksIsUploadedThenSent() throws Exception {
        VideoPromptsVoiceTest.record(context, new byte[] {'a', 'b'});
        VideoPromptsTickets.keep(context, ID);
        // The first non-PUT request is answered 409 and the second 200; the expected log is that
        // request, one PUT under the ticket id, then the ticket send, three in all.
        answers.add(new Object[] {409, ""});
        answers.add(new Object[] {200, "{\"status\":\"sent\"}"});
        VideoPromptsUpload.sendTicket(context, address, null, ID);
        awaitTicket();

        // A ticket send ends in done, where a live note ends in sent.
        assertEquals("done", VideoPromptsState.sendingPhase);
        assertEquals(List.of("PUT /api/video-prompts/" + ID + "/pieces/0/parts/0 ab"), puts());
        assertEquals(3, requests.size());
        assertTrue(requests.get(2).startsWith("POST /api/video-prompts/tickets/" + ID + "/send"));
    }

    @Test
    public void aSignedOutBoardOrAMissingTicketFails() throws Exception {
        VideoPromptsVoiceTest.record(context, new byte[] {1});
        VideoPromptsTickets.keep(context, ID);
        // A 401 with an HTML body gives a constant signed-out message rather than the body.
        answers.add(new Object[] {401, "<html>sign in</html>"});
        VideoPromptsUpload.sendTicket(context, address, null, ID);
        awaitTicket();
        assertEquals("failed", VideoPromptsState.sendingPhase);
        assertEquals("Signed out of the board: open the board and sign in again.", VideoPromptsState.sendingError);

        VideoPromptsTickets.remove(context, ID);
        // With the ticket removed, the failure is already set when sendTicket returns, with no
        // wait, and the log still holds only the earlier 401 request.
        VideoPromptsUpload.sendTicket(context, address, null, ID);
        assertEquals("failed", VideoPromptsState.sendingPhase);
        assertEquals("The recording is not on this phone.", VideoPromptsState.sendingError);
        assertEquals(1, requests.size());
    }
}
